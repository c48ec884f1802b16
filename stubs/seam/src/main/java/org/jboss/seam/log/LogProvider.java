/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.log;

public interface LogProvider {
  void trace(Object message);
  void info(Object message);
  void warn(Object message);
}
