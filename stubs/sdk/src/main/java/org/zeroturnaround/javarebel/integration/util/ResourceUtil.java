/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ResourceUtil {

  /** A file URL becomes a FileResource; any other URL asks its connection for the time. */
  public static Resource asResource(final URL url) {
    if (ResourceUtils.isFileURL(url)) {
      try {
        return new FileResource(new File(url.toURI()));
      } catch (Exception e) {
        return new FileResource(new File(url.getPath()));
      }
    }
    return new Resource() {
      public long lastModified() {
        try {
          URLConnection c = url.openConnection();
          c.setUseCaches(false);
          return c.getLastModified();
        } catch (Exception e) {
          return 0;
        }
      }

      public String toString() {
        return url.toString();
      }
    };
  }
}
