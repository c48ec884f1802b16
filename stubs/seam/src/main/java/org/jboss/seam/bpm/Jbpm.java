/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.bpm;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jboss.seam.annotations.Name;
import org.jboss.seam.core.ResourceLoader;
import org.jbpm.graph.def.ProcessDefinition;

@Name("org.jboss.seam.bpm.jbpm")
public class Jbpm {
  private String[] pageflowDefinitions;
  private Map<String, ProcessDefinition> pageflowProcessDefinitions = new HashMap<String, ProcessDefinition>();

  public Jbpm(String[] pageflowDefinitions) {
    this.pageflowDefinitions = pageflowDefinitions;
  }

  /**
   * Only pageflow files are read here. Seam's Jbpm also takes business process definitions and
   * installs them, and this stub has no field for those.
   */
  public void installPageflowDefinitions() {
    for (String resource : pageflowDefinitions) {
      ProcessDefinition definition = getPageflowDefinitionFromResource(resource);
      pageflowProcessDefinitions.put(definition.getName(), definition);
    }
  }

  public ProcessDefinition getPageflowDefinitionFromResource(String resourceName) {
    try (InputStream in = ResourceLoader.instance().getResource(resourceName).openStream()) {
      return ProcessDefinition.parseXmlInputStream(in);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot read pageflow definition " + resourceName, e);
    }
  }

  public ProcessDefinition getPageflowProcessDefinition(String name) {
    return pageflowProcessDefinitions.get(name);
  }
}
