/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.deployment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.jboss.seam.annotations.Name;

/** Finds the @Name classes and the .component.xml files of WEB-INF/classes and WEB-INF/lib. */
public class StandardDeploymentStrategy extends DeploymentStrategy {
  private final ServletContext servletContext;
  private final URLScanner scanner = new URLScanner(this);
  /** The @Name classes by the file name they were found under. */
  private final Map<String, Class<Object>> annotatedComponents = new HashMap<String, Class<Object>>();
  private final Set<FileDescriptor> xmlComponents = new HashSet<FileDescriptor>();

  public StandardDeploymentStrategy(ClassLoader classLoader, ServletContext servletContext) {
    super(classLoader);
    this.servletContext = servletContext;
  }

  public void scan() {
    List<File> roots = new ArrayList<File>();
    roots.add(new File(servletContext.getRealPath("/WEB-INF/classes")));
    File[] jars = new File(servletContext.getRealPath("/WEB-INF/lib")).listFiles();
    if (jars != null) {
      roots.addAll(Arrays.asList(jars));
    }
    scanner.scanDirectories(roots.toArray(new File[0]), new File[0]);
  }

  @SuppressWarnings("unchecked")
  public boolean handle(String name) {
    if (name.endsWith(".class")) {
      Class<?> clazz = new ClassDescriptor(name, getClassLoader(), servletContext).getClazz();
      return clazz.isAnnotationPresent(Name.class) && annotatedComponents.put(name, (Class<Object>) clazz) == null;
    }
    return name.endsWith(".component.xml") && xmlComponents.add(new FileDescriptor(name, getClassLoader()));
  }

  public Set<Class<Object>> getAnnotatedComponents() {
    return new HashSet<Class<Object>>(annotatedComponents.values());
  }

  public Set<FileDescriptor> getXmlComponents() {
    return xmlComponents;
  }
}
