/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RebelXmlIntegrationFactory {
  private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();

  public static RebelXmlIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** The dir entries under the classpath element of dir/rebel.xml, or null without one. */
  public RebelSource[] getRebelClassPathSources(File dir) {
    return sources(dir, "classpath");
  }

  /** The dir entries under the web element (its links included) of dir/rebel.xml, or null. */
  public RebelSource[] getRebelWebSources(File dir) {
    return sources(dir, "web");
  }

  private static RebelSource[] sources(File dir, String section) {
    File xml = new File(dir, "rebel.xml");
    if (!xml.isFile()) {
      return null;
    }
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
      List<RebelSource> result = new ArrayList<RebelSource>();
      NodeList sections = doc.getElementsByTagName(section);
      for (int i = 0; i < sections.getLength(); i++) {
        NodeList dirs = ((Element) sections.item(i)).getElementsByTagName("dir");
        for (int j = 0; j < dirs.getLength(); j++) {
          result.add(new RebelSource(new File(((Element) dirs.item(j)).getAttribute("name"))));
        }
      }
      return result.toArray(new RebelSource[0]);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + xml, e);
    }
  }
}
