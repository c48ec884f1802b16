/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.integration.jbossas.vfs;

/** A resource found by the VFS scanner. */
public interface ModifiableResource {
}
