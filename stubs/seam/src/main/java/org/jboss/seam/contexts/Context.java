/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.contexts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;

/** The application context, kept in the servlet context's attributes. */
public class Context {
  private final ServletContext servletContext;

  Context(ServletContext servletContext) {
    this.servletContext = servletContext;
  }

  public Object get(String name) {
    return servletContext.getAttribute(name);
  }

  public void set(String name, Object value) {
    servletContext.setAttribute(name, value);
  }

  public List<String> getNames() {
    List<String> names = new ArrayList<String>();
    for (Object name : Collections.list(servletContext.getAttributeNames())) {
      names.add((String) name);
    }
    Collections.sort(names);
    return names;
  }
}
