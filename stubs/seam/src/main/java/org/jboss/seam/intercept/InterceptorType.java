/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.intercept;

public enum InterceptorType {
  SERVER, CLIENT
}
