/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.deployment;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;

/** Finds the *.page.xml files under the war root folders. */
public class WarRootDeploymentStrategy extends DeploymentStrategy {
  private File[] warRoot;
  private File[] excludedDirectories;
  private final Set<FileDescriptor> dotPageDotXmlFileNames = new HashSet<FileDescriptor>();
  private long timestamp;

  public WarRootDeploymentStrategy(ClassLoader classLoader, File warRoot, ServletContext servletContext, File[] excludedDirectories) {
    super(classLoader);
    this.warRoot = new File[] { warRoot };
    this.excludedDirectories = excludedDirectories;
  }

  public void scan() {
    new URLScanner(this).scanDirectories(warRoot, excludedDirectories);
  }

  /** A .page.xml name is taken from the first root that holds it. */
  public boolean handle(String name) {
    for (int i = 0; name.endsWith(".page.xml") && i < warRoot.length; i++) {
      File file = new File(warRoot[i], name);
      if (file.isFile()) {
        timestamp = Math.max(timestamp, file.lastModified());
        try {
          return dotPageDotXmlFileNames.add(new FileDescriptor(name, file.toURI().toURL()));
        } catch (MalformedURLException e) {
          throw new IllegalArgumentException(name, e);
        }
      }
    }
    return false;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public Set<FileDescriptor> getDotPageDotXmlFileNames() {
    return dotPageDotXmlFileNames;
  }
}
