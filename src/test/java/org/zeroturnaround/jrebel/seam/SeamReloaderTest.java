/*
 * Tests SeamReloader's registration of navigation files and its guard against nested reloads. A
 * hand-made JrInitialization stands in for the patched Seam class and counts the component
 * reloads.
 */
package org.zeroturnaround.jrebel.seam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.RebelServletContext;

class SeamReloaderTest {

  /** What InitializationCBP adds to Seam's Initialization, counting the component reloads. */
  private static class Initialization implements JrInitialization {
    final JrInitializationExtension extension;
    /**
     * Runs inside __jrReloadComponents, so a test can act while a reload is in progress.
     */
    Runnable onReload = () -> {};
    int reloads;

    Initialization(Object servletContext) {
      extension = new JrInitializationExtension(servletContext);
    }

    public void __jrReloadComponents() {
      reloads++;
      onReload.run();
    }

    public void __jrReloadPagesXml() {
    }

    public JrInitializationExtension __getInitializationExtension() {
      return extension;
    }
  }

  @Test
  void navigationFilesAreRegisteredThenLockedAgainstChangesUntilUnlocked() throws Exception {
    File root = Files.createTempDirectory("seam-app").toFile();
    File pagesXml = new File(root, "WEB-INF/pages.xml");
    pagesXml.getParentFile().mkdirs();
    Files.writeString(pagesXml.toPath(), "<pages/>");
    RebelServletContext context = path -> new File(root, path).getPath();
    Initialization init = new Initialization(context);
    JrInitializationExtension extension = init.extension;
    SeamReloader.registerInitialization(context, init);

    // Registering the configuration files locks the extension. After that, registering another
    // file throws IllegalStateException, and needsPagesXmlsReload stays false while pages.xml is
    // unchanged.
    SeamReloader.registerConfigurationFiles(new String[] {"/WEB-INF/pages.xml"}, context);
    assertTrue(extension.isLocked());
    assertThrows(IllegalStateException.class, () -> extension.registerMonitoredPageXmlFile(pagesXml.getPath()));
    assertFalse(extension.needsPagesXmlsReload());

    // a locked extension keeps the files it has
    SeamReloader.registerConfigurationFiles(new String[0], context);
    Files.writeString(pagesXml.toPath(), "<pages></pages>");
    // After a change, needsPagesXmlsReload answers true once and then false, so each change is
    // reported a single time.
    assertTrue(extension.needsPagesXmlsReload());
    assertFalse(extension.needsPagesXmlsReload());

    extension.unlock();
    extension.registerMonitoredPageXmlFile(pagesXml.getPath());
  }

  @Test
  void aReloadStartedInsideAReloadDoesNothing() throws Exception {
    File root = Files.createTempDirectory("seam-app").toFile();
    RebelServletContext context = path -> new File(root, path).getPath();
    Initialization init = new Initialization(context);
    // The hook calls reload again while the first reload is still running.
    init.onReload = () -> {
      assertTrue(SeamReloader.isReloading());
      SeamReloader.reload(context);
    };
    SeamReloader.registerInitialization(context, init);
    // Resetting and then waiting past the interval makes the monitor report a rescan, so the outer
    // reload does call __jrReloadComponents.
    JrDirMonitor.reset();
    Thread.sleep(SeamPlugin.RELOAD_INTERVAL + 100);

    SeamReloader.reload(context);
    // A count of 1 shows that the inner call returned without reloading. isReloading is false
    // again once the outer call ends.
    assertEquals(1, init.reloads);
    assertFalse(SeamReloader.isReloading());
  }
}
