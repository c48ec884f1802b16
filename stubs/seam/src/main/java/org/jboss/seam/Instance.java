/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam;

/** Only looked up by name, to tell that Seam is present. */
public interface Instance {
}
