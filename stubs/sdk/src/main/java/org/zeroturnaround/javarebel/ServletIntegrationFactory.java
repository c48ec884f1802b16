/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

import java.io.File;

public class ServletIntegrationFactory {
  private static final ServletIntegrationFactory INSTANCE = new ServletIntegrationFactory();

  public static ServletIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** The web sources that rebel.xml in the context's WEB-INF/classes names, or null (also without a context). */
  public RebelSource[] getRebelSources(RebelServletContext sc) {
    String classes = sc == null ? null : sc.getRealPath("/WEB-INF/classes");
    return classes == null ? null : RebelXmlIntegrationFactory.getInstance().getRebelWebSources(new File(classes));
  }

  /** The path under the application folder itself. */
  public String getTransparentRealPath(RebelServletContext sc, String path) {
    return sc.getRealPath(path);
  }
}
