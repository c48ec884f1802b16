/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.util;

public class MajorMinorOnlyFrameworkVersion {
  private final String version;

  public MajorMinorOnlyFrameworkVersion(String version) {
    String[] parts = version == null ? new String[0] : version.split("\\.");
    this.version = parts.length < 2 ? version : parts[0] + "." + parts[1];
  }

  public String toString() {
    return version == null ? "unknown" : version;
  }
}
