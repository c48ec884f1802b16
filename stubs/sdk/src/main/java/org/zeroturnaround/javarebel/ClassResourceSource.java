/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
  /** The resource of the named class, or null when there is none. */
  Resource getClassResource(String className);
}
