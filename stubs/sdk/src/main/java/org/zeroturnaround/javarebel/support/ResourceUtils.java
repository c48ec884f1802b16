/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.support;

import java.net.URL;

public class ResourceUtils {
  public static boolean isFileURL(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }
}
