/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

public class Logger {
  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  private void print(String level, String msg) {
    System.out.println(prefix + ": " + level + msg);
  }

  private static String format(String msg, Object arg) {
    return msg.replace("{}", String.valueOf(arg));
  }

  public boolean isTraceEnabled() {
    return Boolean.getBoolean("rebel.log.trace");
  }

  public void info(String msg) {
    print("", msg);
  }

  public void info(String msg, Object arg) {
    info(format(msg, arg));
  }

  public void infoEcho(String msg) {
    info(msg);
  }

  public void debug(String msg) {
    trace(msg);
  }

  public void trace(String msg) {
    if (isTraceEnabled()) {
      print("[trace] ", msg);
    }
  }

  public void trace(String msg, Object arg) {
    trace(format(msg, arg));
  }

  public void error(Throwable t) {
    error(null, t);
  }

  public void error(String msg, Throwable t) {
    print("[error] ", (msg == null ? "" : msg + " ") + t);
  }

  public StopWatch createStopWatch(final String name) {
    final long start = System.nanoTime();
    return new StopWatch() {
      public void stop() {
        trace(name + " took " + (System.nanoTime() - start) / 1000000 + " ms");
      }
    };
  }
}
