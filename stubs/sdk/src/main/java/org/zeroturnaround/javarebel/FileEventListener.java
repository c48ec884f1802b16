/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {
  boolean isRecursive();
  void onFileAdd(File file);
  void onFileChange(File file);
  void onFileRemove(File file);
  void onFileDirty(File file);
  void onFailure();
}
