/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.navigation;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.seam.annotations.Name;
import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.deployment.FileDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The view ids of the navigation files, with the file that declares each. */
@Name("org.jboss.seam.navigation.pages")
public class Pages {
  private String[] resources = { "/WEB-INF/pages.xml" };
  private final Map<String, String> pages = new TreeMap<String, String>();

  public void initialize(Set<FileDescriptor> fileNames) {
    pages.clear();
    try {
      for (String resource : resources) {
        URL url = ServletLifecycle.getServletContext().getResource(resource);
        if (url != null) {
          parse(url);
        }
      }
      for (FileDescriptor descriptor : fileNames) {
        parse(descriptor.getUrl());
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read navigation files", e);
    }
  }

  private void parse(URL url) throws Exception {
    try (InputStream in = url.openStream()) {
      NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("page");
      for (int i = 0; i < list.getLength(); i++) {
        pages.put(((Element) list.item(i)).getAttribute("view-id"), url.getPath());
      }
    }
  }

  public Map<String, String> getPages() {
    return pages;
  }
}
