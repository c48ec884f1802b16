/*
 * Checks the two skip helpers. ScannerHelper reports a file safe to skip only after that same
 * scanner object has seen it unmodified, and it tracks each scanner separately.
 * WarRootScannerHelper accepts each name once inside a scan and every name outside one.
 */
package org.zeroturnaround.jrebel.seam;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ScannerHelperTest {

  @Test
  void aFileIsScannedWhenAScannerFirstSeesItAndAgainOnlyWhenModified() throws Exception {
    File file = File.createTempFile("Scanned", ".class");
    Object scanner = new Object();
    assertFalse(ScannerHelper.checkIfSafeToSkip(scanner, file));
    assertTrue(ScannerHelper.checkIfSafeToSkip(scanner, file));
    Files.writeString(file.toPath(), "changed");
    assertFalse(ScannerHelper.checkIfSafeToSkip(scanner, file));
    assertTrue(ScannerHelper.checkIfSafeToSkip(scanner, file));
    // A different scanner object has not seen the file, so it must scan it.
    assertFalse(ScannerHelper.checkIfSafeToSkip(new Object(), file));

    URL url = file.toURI().toURL();
    // The URL of a file that was already seen as a File is still new to the scanner, so File and
    // URL forms are tracked apart.
    assertFalse(ScannerHelper.checkIfSafeToSkip(scanner, url));
    assertTrue(ScannerHelper.checkIfSafeToSkip(scanner, url));
  }

  @Test
  void warRootNamesAreAcceptedOnceDuringAScanAndAlwaysOutsideOne() {
    assertTrue(WarRootScannerHelper.accept("a.page.xml"));
    assertTrue(WarRootScannerHelper.accept("a.page.xml"));
    WarRootScannerHelper.startScan();
    assertTrue(WarRootScannerHelper.accept("a.page.xml"));
    assertFalse(WarRootScannerHelper.accept("a.page.xml"));
    assertTrue(WarRootScannerHelper.accept("b.page.xml"));
    WarRootScannerHelper.endScan();
    assertTrue(WarRootScannerHelper.accept("a.page.xml"));
  }
}
