/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.deployment;

import javax.servlet.ServletContext;

/** The class that a .class file name stands for. */
public class ClassDescriptor {
  private final Class<?> clazz;

  public ClassDescriptor(String name, ClassLoader classLoader, ServletContext servletContext) {
    String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
    try {
      clazz = classLoader.loadClass(className);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("Cannot load " + className, e);
    }
  }

  public Class<?> getClazz() {
    return clazz;
  }
}
