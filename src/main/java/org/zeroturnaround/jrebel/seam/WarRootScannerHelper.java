/*
 * Lets a scan of a war root made of several folders handle each relative name once. While a scan
 * runs on a thread, accept answers true only the first time a name is seen; outside a scan every
 * name is accepted. endScan forgets the names.
 */
package org.zeroturnaround.jrebel.seam;

import java.util.HashSet;
import java.util.Set;

public class WarRootScannerHelper {

  private static final ThreadLocal<Set<String>> seenNames = new ThreadLocal<Set<String>>();

  public static void startScan() {
    seenNames.set(new HashSet<String>());
  }

  public static void endScan() {
    seenNames.set(null);
  }

  public static boolean accept(String name) {
    Set<String> names = seenNames.get();
    return names == null || names.add(name);
  }
}
