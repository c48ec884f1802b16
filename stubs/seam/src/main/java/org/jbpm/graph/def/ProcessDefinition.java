/* Stand-in for jBPM 3 (not served by any registry here). */
package org.jbpm.graph.def;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class ProcessDefinition {
  private final String name;

  private ProcessDefinition(String name) {
    this.name = name;
  }

  /** Reads the name attribute of the pageflow file's root element. */
  public static ProcessDefinition parseXmlInputStream(InputStream in) {
    try {
      return new ProcessDefinition(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getAttribute("name"));
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot parse pageflow definition", e);
    }
  }

  public String getName() {
    return name;
  }
}
