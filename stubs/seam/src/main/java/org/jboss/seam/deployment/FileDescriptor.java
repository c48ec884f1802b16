/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.deployment;

import java.net.URL;

public class FileDescriptor {
  private final String name;
  private final URL url;

  public FileDescriptor(String name, URL url) {
    this.name = name;
    this.url = url;
  }

  public FileDescriptor(String name, ClassLoader classLoader) {
    this.name = name;
    this.url = classLoader.getResource(name);
  }

  public String getName() {
    return name;
  }

  public URL getUrl() {
    return url;
  }
}
