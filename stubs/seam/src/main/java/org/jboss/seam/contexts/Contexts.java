/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.contexts;

public class Contexts {
  /** Active on a thread while the application starts or handles a request. */
  static final ThreadLocal<Context> application = new ThreadLocal<Context>();

  public static Context getApplicationContext() {
    return application.get();
  }

  public static boolean isApplicationContextActive() {
    return application.get() != null;
  }
}
