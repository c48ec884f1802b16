/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.contexts;

import java.util.Map;

import javax.servlet.ServletContext;

import org.jboss.seam.Component;
import org.jboss.seam.Seam;
import org.jboss.seam.navigation.Pages;

public class ServletLifecycle {
  private static ServletContext servletContext;

  public static ServletContext getServletContext() {
    return servletContext;
  }

  public static void beginApplication(ServletContext context) {
    servletContext = context;
    beginRequest();
  }

  public static void endApplication() {
    servletContext = null;
    endRequest();
  }

  public static void beginRequest() {
    Contexts.application.set(new Context(servletContext));
  }

  public static void endRequest() {
    Contexts.application.remove();
  }

  /** The installed components with their bean classes and the pages that Pages has loaded, as the runner prints them. */
  public static String describe() {
    StringBuilder out = new StringBuilder();
    Context context = Contexts.getApplicationContext();
    for (String name : context.getNames()) {
      if (name.endsWith(".component")) {
        Component component = (Component) context.get(name);
        out.append("component ").append(component.getName()).append(" ").append(component.getBeanClass().getName()).append("\n");
      }
    }
    Pages pages = (Pages) servletContext.getAttribute(Seam.getComponentName(Pages.class));
    for (Map.Entry<String, String> page : pages.getPages().entrySet()) {
      out.append("page ").append(page.getKey()).append(" ").append(page.getValue()).append("\n");
    }
    return out.toString();
  }
}
