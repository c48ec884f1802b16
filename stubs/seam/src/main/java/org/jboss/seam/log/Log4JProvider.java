/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4JProvider implements LogProvider {
  private static final String FQCN = Log4JProvider.class.getName();
  private final Logger logger;

  public Log4JProvider(String category) {
    logger = Logger.getLogger(category);
  }

  public void trace(Object message) {
    logger.log(FQCN, Level.TRACE, message, null);
  }

  public void info(Object message) {
    logger.log(FQCN, Level.INFO, message, null);
  }

  public void warn(Object message) {
    logger.log(FQCN, Level.WARN, message, null);
  }
}
