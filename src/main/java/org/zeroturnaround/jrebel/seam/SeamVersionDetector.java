/*
 * Reports the Seam version, reduced to its major and minor numbers, read from the package
 * implementation data of the given class.
 */
package org.zeroturnaround.jrebel.seam;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class SeamVersionDetector {

  public static void detectVersion(Class<?> clazz) {
    new VersionStats("seam", new MajorMinorOnlyFrameworkVersion(FrameworkVersionDetectors.byPackageImpl(clazz))).report();
  }
}
