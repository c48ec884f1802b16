/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.core;

import java.util.ArrayList;
import java.util.List;

public class Init {
  private final List<String> pageflowDefinitions = new ArrayList<String>();
  private long warTimestamp;

  public List<String> getPageflowDefinitions() {
    return pageflowDefinitions;
  }

  public void setWarTimestamp(long warTimestamp) {
    this.warTimestamp = warTimestamp;
  }
}
