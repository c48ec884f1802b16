/*
 * Checks JrDirMonitor's rescan flag in three phases. After reset and before init, the flag turns
 * true once SeamPlugin.RELOAD_INTERVAL has passed. After init, the flag is false until a file
 * under WEB-INF/classes changes and a resource poll reports that change. After a second reset the
 * interval rule holds again, and eventConsumed clears the flag.
 */
package org.zeroturnaround.jrebel.seam;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;

class JrDirMonitorTest {

  @Test
  void rescanIsDueAfterEachIntervalUntilMonitoringStartsThenOnlyWhileAChangeIsNotConsumed() throws Exception {
    File root = Files.createTempDirectory("seam-app").toFile();
    new File(root, "WEB-INF/classes").mkdirs();
    RebelServletContext context = path -> new File(root, path).getPath();
    JrDirMonitor.reset();
    assertFalse(JrDirMonitor.isRescanNeeded());
    Thread.sleep(SeamPlugin.RELOAD_INTERVAL + 100);
    assertTrue(JrDirMonitor.isRescanNeeded());

    JrDirMonitor.init(context);
    assertFalse(JrDirMonitor.isRescanNeeded());
    Files.writeString(new File(root, "WEB-INF/classes/added.txt").toPath(), "added");
    ResourceIntegrationFactory.getInstance().poll();
    assertTrue(JrDirMonitor.isRescanNeeded());

    JrDirMonitor.reset();
    assertFalse(JrDirMonitor.isRescanNeeded());
    Thread.sleep(SeamPlugin.RELOAD_INTERVAL + 100);
    assertTrue(JrDirMonitor.isRescanNeeded());
    JrDirMonitor.eventConsumed();
    assertFalse(JrDirMonitor.isRescanNeeded());
  }
}
