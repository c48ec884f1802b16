/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.util;

public class VersionStats {
  private final String framework;
  private final Object version;

  public VersionStats(String framework, Object version) {
    this.framework = framework;
    this.version = version;
  }

  public void report() {
    System.out.println("JRebel: framework " + framework + " version " + version);
  }
}
