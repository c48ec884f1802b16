/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.web;

public abstract class AbstractFilter {
  private boolean disabled;

  public boolean isDisabled() {
    return disabled;
  }
}
