/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.util;

public class FrameworkVersionDetectors {
  /** The implementation version of the class's package, or null. */
  public static String byPackageImpl(Class<?> klass) {
    Package p = klass.getPackage();
    return p == null ? null : p.getImplementationVersion();
  }
}
