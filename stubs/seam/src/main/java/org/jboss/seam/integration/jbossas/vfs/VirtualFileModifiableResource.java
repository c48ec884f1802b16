/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.integration.jbossas.vfs;

import org.jboss.virtual.VirtualFile;

public class VirtualFileModifiableResource implements ModifiableResource {
  private final VirtualFile file;

  public VirtualFileModifiableResource(VirtualFile file) {
    this.file = file;
  }

  public VirtualFile getFile() {
    return file;
  }
}
