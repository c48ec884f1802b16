/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

public class MonitoredResource {
  private final Resource resource;
  private Long lastModified;

  public MonitoredResource(Resource resource) {
    this.resource = resource;
  }

  /** Whether the last-modified time changed since the last call; the first call only records it. */
  public synchronized boolean modified() {
    long now = resource.lastModified();
    boolean modified = lastModified != null && lastModified.longValue() != now;
    lastModified = now;
    return modified;
  }

  public String toString() {
    return String.valueOf(resource);
  }
}
