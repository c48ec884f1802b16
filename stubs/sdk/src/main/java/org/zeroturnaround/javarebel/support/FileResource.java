/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.support;

import java.io.File;

import org.zeroturnaround.javarebel.Resource;

public class FileResource implements Resource {
  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  public long lastModified() {
    return file.lastModified() * 31 + file.length();
  }

  public String toString() {
    return file.getPath();
  }
}
