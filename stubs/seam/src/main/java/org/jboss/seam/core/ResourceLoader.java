/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.core;

import java.net.URL;

import org.jboss.seam.contexts.ServletLifecycle;

public class ResourceLoader {
  public static ResourceLoader instance() {
    return new ResourceLoader();
  }

  /** The resource under the application folder, or null. */
  public URL getResource(String name) {
    try {
      return ServletLifecycle.getServletContext().getResource(name.startsWith("/") ? name : "/" + name);
    } catch (Exception e) {
      return null;
    }
  }
}
