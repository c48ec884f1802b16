/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final LoggerFactory INSTANCE = new LoggerFactory();

  public static LoggerFactory getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String name) {
    return INSTANCE.productPrefix(name);
  }

  public Logger productPrefix(String name) {
    return new Logger("JRebel-" + name);
  }
}
