/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

public interface Resource {
  /** Milliseconds, 0 when the resource is missing. */
  long lastModified();
}
