/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.integration.jbossas.vfs;

import java.io.IOException;
import java.net.URL;

import org.jboss.seam.deployment.AbstractScanner;
import org.jboss.seam.deployment.DeploymentStrategy;
import org.jboss.virtual.VFS;
import org.jboss.virtual.VirtualFile;

/** Walks a JBoss virtual file system and hands each file's relative name to the strategy. */
public class VFSScanner extends AbstractScanner {

  public VFSScanner(DeploymentStrategy deploymentStrategy) {
    super(deploymentStrategy);
  }

  /** The folder parentDepth levels above the url, or null when the url's root has no such parent. */
  protected static VirtualFile getRoot(URL url, int parentDepth) throws IOException {
    VirtualFile file = VFS.getRoot(url);
    for (int i = 0; file != null && i < parentDepth; i++) {
      file = file.getParent();
    }
    return file;
  }

  public void scanDirectory(VirtualFile root) throws IOException {
    for (VirtualFile child : root.getChildren()) {
      handleItemIgnoreErrors(new VirtualFileModifiableResource(child), child.getName());
    }
  }

  private void handleItemIgnoreErrors(ModifiableResource resource, String path) {
    try {
      handleItem(resource, path);
    } catch (IOException e) {
      // an item that cannot be read is left out of the scan
    }
  }

  private void handleItem(ModifiableResource resource, String path) throws IOException {
    VirtualFile file = ((VirtualFileModifiableResource) resource).getFile();
    if (file.isLeaf()) {
      invoke(path);
    } else {
      for (VirtualFile child : file.getChildren()) {
        handleItemIgnoreErrors(new VirtualFileModifiableResource(child), path + "/" + child.getName());
      }
    }
  }

  private Object invoke(String name) {
    return Boolean.valueOf(handle(name));
  }
}
