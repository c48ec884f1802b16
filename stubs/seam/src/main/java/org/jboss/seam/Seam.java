/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam;

import org.jboss.seam.annotations.Name;

public class Seam {
  /** The @Name of the class, or null. */
  public static String getComponentName(Class<?> clazz) {
    Name name = clazz.getAnnotation(Name.class);
    return name == null ? null : name.value();
  }
}
