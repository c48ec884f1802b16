/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.init;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.seam.Component;
import org.jboss.seam.Seam;
import org.jboss.seam.bpm.Jbpm;
import org.jboss.seam.core.Init;
import org.jboss.seam.deployment.FileDescriptor;
import org.jboss.seam.deployment.StandardDeploymentStrategy;
import org.jboss.seam.deployment.WarRootDeploymentStrategy;
import org.jboss.seam.log.Log4JProvider;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.navigation.Pages;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Finds the application's components and navigation files and installs them. */
public class Initialization {
  private static final LogProvider log = new Log4JProvider(Initialization.class.getName());

  private final ServletContext servletContext;
  private final Init init = new Init();
  private final Map<String, ComponentDescriptor> componentDescriptors = new TreeMap<String, ComponentDescriptor>();
  /** Factories and event listeners are not declared by this stand-in's components.xml; the reload swaps these lists. */
  private List<Object> factoryDescriptors = new ArrayList<Object>();
  private Map<String, Object> eventListenerDescriptors = new HashMap<String, Object>();
  private StandardDeploymentStrategy standardDeploymentStrategy;
  private File warRoot;
  private File warClassesDirectory;
  private File warLibDirectory;
  private File hotDeployDirectory;

  public Initialization(ServletContext servletContext) {
    this.servletContext = servletContext;
    warRoot = new File(servletContext.getRealPath("/"));
    warClassesDirectory = new File(warRoot, "WEB-INF/classes");
    warLibDirectory = new File(warRoot, "WEB-INF/lib");
    hotDeployDirectory = new File(warRoot, "WEB-INF/dev");
  }

  public Initialization init() {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    standardDeploymentStrategy = new StandardDeploymentStrategy(classLoader, servletContext);
    standardDeploymentStrategy.scan();
    scanForComponents();
    initComponentsFromXmlDocument("/WEB-INF/components.xml");
    installComponents(init);
    installHotDeployableComponents();

    WarRootDeploymentStrategy warRootDeploymentStrategy = new WarRootDeploymentStrategy(classLoader, warRoot, servletContext,
        new File[] { warClassesDirectory, warLibDirectory, hotDeployDirectory });
    warRootDeploymentStrategy.scan();
    init.setWarTimestamp(warRootDeploymentStrategy.getTimestamp());
    Pages pages = new Pages();
    servletContext.setAttribute(Seam.getComponentName(Pages.class), pages);
    pages.initialize(warRootDeploymentStrategy.getDotPageDotXmlFileNames());

    if (!init.getPageflowDefinitions().isEmpty()) {
      Jbpm jbpm = new Jbpm(init.getPageflowDefinitions().toArray(new String[0]));
      jbpm.installPageflowDefinitions();
      servletContext.setAttribute(Seam.getComponentName(Jbpm.class), jbpm);
    }
    return this;
  }

  private void scanForComponents() {
    for (Class<Object> scannedClass : standardDeploymentStrategy.getAnnotatedComponents()) {
      installScannedComponentAndRoles(scannedClass);
    }
    for (FileDescriptor descriptor : standardDeploymentStrategy.getXmlComponents()) {
      installComponentsFromDescriptor(descriptor, standardDeploymentStrategy.getClassLoader());
    }
  }

  private void installScannedComponentAndRoles(Class<Object> scannedClass) {
    addComponentDescriptor(new ComponentDescriptor(Seam.getComponentName(scannedClass), scannedClass));
  }

  private void initComponentsFromXmlDocument(String resource) {
    try (InputStream in = servletContext.getResourceAsStream(resource)) {
      if (in != null) {
        installComponentsFromXml(in, Thread.currentThread().getContextClassLoader());
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + resource, e);
    }
  }

  private void installComponentsFromDescriptor(FileDescriptor descriptor, ClassLoader classLoader) {
    try (InputStream in = descriptor.getUrl().openStream()) {
      installComponentsFromXml(in, classLoader);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + descriptor.getName(), e);
    }
  }

  /** Reads the component elements and the pageflow files of a components document. */
  private void installComponentsFromXml(InputStream in, ClassLoader classLoader) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    // Only elements literally named component are read, with no namespace awareness, unlike Seam,
    // where namespaced elements such as core:init also declare components.
    NodeList components = root.getElementsByTagName("component");
    for (int i = 0; i < components.getLength(); i++) {
      Element element = (Element) components.item(i);
      installComponentFromXmlElement(element, element.getAttribute("name"), element.getAttribute("class"), classLoader);
    }
    NodeList pageflows = root.getElementsByTagName("pageflow");
    for (int i = 0; i < pageflows.getLength(); i++) {
      init.getPageflowDefinitions().add(((Element) pageflows.item(i)).getAttribute("file"));
    }
  }

  private void installComponentFromXmlElement(Element element, String name, String className, ClassLoader classLoader)
      throws ClassNotFoundException {
    // The element is not read here, so property children are ignored, and a loadable class is
    // always required, unlike Seam, which applies properties and accepts a name-only element
    // configuring a known component.
    addComponentDescriptor(new ComponentDescriptor(name, classLoader.loadClass(className)));
  }

  private void addComponentDescriptor(ComponentDescriptor descriptor) {
    // This stub rejects any second descriptor for a name, unlike Seam, which keeps the one of
    // higher precedence and throws only when name and precedence both match.
    if (componentDescriptors.containsKey(descriptor.name)) {
      throw new IllegalStateException("Two components with the same name: " + descriptor.name);
    }
    componentDescriptors.put(descriptor.name, descriptor);
    log.info("Component descriptor " + descriptor.name + " [" + descriptor.beanClass.getName() + "]");
  }

  /** Puts a Component in the application context for each descriptor that has none yet. */
  private void installComponents(Init init) {
    for (ComponentDescriptor descriptor : componentDescriptors.values()) {
      String key = descriptor.name + ".component";
      if (servletContext.getAttribute(key) == null) {
        servletContext.setAttribute(key, new Component(descriptor.beanClass, descriptor.name));
      }
    }
  }

  /** Hot deployment from WEB-INF/dev is not part of this stand-in. */
  private void installHotDeployableComponents() {
  }

  private static class ComponentDescriptor {
    final String name;
    final Class<?> beanClass;

    ComponentDescriptor(String name, Class<?> beanClass) {
      this.name = name;
      this.beanClass = beanClass;
    }
  }
}
