/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

public class MonitoredResource {
  private final Resource resource;
  private long lastModified;

  public MonitoredResource(Resource resource) {
    this.resource = resource;
    this.lastModified = resource.lastModified();
  }

  /** Whether the last-modified time changed since the last call, or since creation for the first call. */
  public synchronized boolean modified() {
    long now = resource.lastModified();
    boolean modified = lastModified != now;
    lastModified = now;
    return modified;
  }

  public String toString() {
    return String.valueOf(resource);
  }
}
