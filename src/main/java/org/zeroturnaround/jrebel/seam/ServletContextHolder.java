/*
 * Keeps one servlet context object per thread; get returns null until set is called on that
 * thread.
 */
package org.zeroturnaround.jrebel.seam;

public class ServletContextHolder {

  private static final ThreadLocal<Object> holder = new ThreadLocal<Object>();

  public static void set(Object servletContext) {
    holder.set(servletContext);
  }

  public static Object get() {
    return holder.get();
  }


}
