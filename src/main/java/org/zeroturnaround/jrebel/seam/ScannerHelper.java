/*
 * Decides whether a scanner may skip re-reading a file or URL by keeping a MonitoredResource for
 * each resource a given scanner has already seen. The first check for a resource only registers it
 * and returns false, so the caller scans it. Later checks return true only when that resource
 * reports no modification. Both overloads share one per-scanner map, held under weak keys so
 * entries can go once the scanner is unreachable.
 */
package org.zeroturnaround.jrebel.seam;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/** Helper for Seam scanner classes.
 */
public class ScannerHelper {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Seam");
  /**
   * Maps each scanner object to its own map from File or URL to MonitoredResource.
   */
  private static final Map SCANNER_DATA = Collections.synchronizedMap(new WeakHashMap());

  public static boolean checkIfSafeToSkip(Object scanner, File file) {
    Map m = getScannerData(scanner);
    MonitoredResource mr = (MonitoredResource)m.get(file);
    if (mr == null) {
      mr = new MonitoredResource(new FileResource(file));
      m.put(file, mr);
      if (log.isTraceEnabled()) {
        log.trace("Monitoring '" + file + "' in " + MiscUtil.identityToString(scanner) + ".");
      }
      // A newly registered resource is never reported as skippable.
      return false;
    }
    boolean b = mr.modified();
    if (log.isTraceEnabled()) {
      log.trace("Cheking '" + file + "' in " + MiscUtil.identityToString(scanner) + " modified=" + b + ".");
    }
    // Skipping is allowed only when the resource reports no modification.
    return !b;
  }

  public static boolean checkIfSafeToSkip(Object scanner, URL url) {
    // While reloading, URLs that are not file URLs are always skipped.
    if (SeamReloader.isReloading() && !ResourceUtils.isFileURL(url)) {
      return true;
    }
    Map m = getScannerData(scanner);
    MonitoredResource mr = (MonitoredResource)m.get(url);
    if (mr == null) {
      // Non-file URLs reach this point only when no reload is in progress.
      mr = new MonitoredResource(ResourceUtil.asResource(url));
      m.put(url, mr);
      if (log.isTraceEnabled()) {
        log.trace("Monitoring '" + url + "' in " + MiscUtil.identityToString(scanner) + ".");
      }
      return false;
    }
    boolean b = mr.modified();
    if (log.isTraceEnabled()) {
      log.trace("Cheking '" + url + "' in " + MiscUtil.identityToString(scanner) + " modified=" + b + ".");
    }
    return !b;
  }

  private static Map getScannerData(Object scanner) {
    // Locking the outer map makes the get-then-put atomic, so concurrent callers for one scanner
    // never create two inner maps.
    synchronized(SCANNER_DATA) {
      Map result = (Map)SCANNER_DATA.get(scanner);
      if (result == null) {
        // The inner map is synchronized too, because both overloads read and write it without
        // holding a lock.
        result = Collections.synchronizedMap(new HashMap());
        SCANNER_DATA.put(scanner, result);
      }
      return result;
    }
  }

}
