/*
 * Checks when SeamPlugin applies to a class loader, and which class processors preinit registers
 * while component reloading is switched off.
 */
package org.zeroturnaround.jrebel.seam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.support.FileResource;

class SeamPluginTest {
  private static final String INSTANCE = "org.jboss.seam.Instance";
  private static final String VFS = "org.jboss.seam.integration.jbossas.vfs.VFSScanner";
  private static final String EXCLUDED = "com.epoint.web.session.EpointJWebListener";

  /**
   * Builds a resource source that finds only the given class names. checkDependencies thus sees
   * exactly this set of classes as present.
   */
  private static boolean applies(String... found) {
    Set<String> names = Set.of(found);
    ClassResourceSource crs = name -> names.contains(name) ? new FileResource(new File(name)) : null;
    return new SeamPlugin().checkDependencies(SeamPluginTest.class.getClassLoader(), crs);
  }

  @Test
  void appliesToSeamOrItsVfsScannerUnlessTheExcludedListenerIsPresent() {
    assertTrue(applies(INSTANCE));
    assertTrue(applies(VFS));
    assertFalse(applies());
    // The excluded listener makes the answer false even when both Seam classes are present.
    assertFalse(applies(INSTANCE, VFS, EXCLUDED));
    assertEquals("seam_plugin", new SeamPlugin().getId());
  }

  @Test
  void withComponentReloadingOffOnlyTheBaseProcessorsAreRegistered() {
    // The property is cleared in finally so that later tests see the default setting.
    System.setProperty("rebel.seam.componentReloading", "FALSE");
    try {
      new SeamPlugin().preinit();
    } finally {
      System.clearProperty("rebel.seam.componentReloading");
    }
    // With reloading off, exactly these six class names are expected among the registered
    // processors, compared as sorted sets.
    assertEquals(new TreeSet<String>(Set.of("org.jboss.seam.Component", "org.jboss.seam.intercept.RootInterceptor",
        "org.jboss.seam.persistence.EntityManagerProxyInterceptor", "org.jboss.seam.deployment.AbstractScanner",
        "org.jboss.seam.deployment.WarRootDeploymentStrategy", VFS)),
        new TreeSet<String>(IntegrationFactory.getInstance().processors.keySet()));
  }
}
