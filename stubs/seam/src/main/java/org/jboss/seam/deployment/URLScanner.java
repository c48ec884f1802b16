/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.deployment;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Walks folders and jar files and hands each file name to the strategy. */
public class URLScanner extends AbstractScanner {

  public URLScanner(DeploymentStrategy deploymentStrategy) {
    super(deploymentStrategy);
  }

  public void scanDirectories(File[] roots, File[] excludedDirectories) {
    for (File root : roots) {
      if (root.isDirectory()) {
        handleDirectory(root, null, excludedDirectories);
      } else if (root.getName().endsWith(".jar")) {
        handleArchiveByFile(root);
      }
    }
  }

  private void handleArchiveByFile(File file) {
    try (ZipFile zip = new ZipFile(file)) {
      for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
        ZipEntry entry = entries.nextElement();
        if (!entry.isDirectory()) {
          handle(entry.getName());
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
  }

  private void handleDirectory(File file, String path, File[] excludedDirectories) {
    for (File excluded : excludedDirectories) {
      if (file.equals(excluded)) {
        return;
      }
    }
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      String name = path == null ? children[i].getName() : path + "/" + children[i].getName();
      if (children[i].isDirectory()) {
        handleDirectory(children[i], name, excludedDirectories);
      } else {
        handle(name);
      }
    }
  }
}
