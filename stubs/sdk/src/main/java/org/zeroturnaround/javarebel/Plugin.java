/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

public interface Plugin {
  void preinit();
  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);
  String getId();
  String getName();
  String getDescription();
  String getAuthor();
  String getWebsite();
}
