/*
 * Tracks whether files under the application's reloadable folders have changed, and limits how
 * often that is checked to JRebel's check interval. init registers one recursive listener, either
 * on each rebel.xml class and web source folder or, when no class sources are reported, on the
 * whole application root. The listener's callbacks set the shared static flags. isRescanNeeded
 * combines those flags with the time of the last scan; callers clear a handled change with
 * eventConsumed and restart the interval with reset.
 */
package org.zeroturnaround.jrebel.seam;

import java.io.File;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class JrDirMonitor {

  private static final String WEB_INF_CLASSES_PATH = "/WEB-INF/classes/";

  private static final Logger log = LoggerFactory.getLogger(SeamPlugin.PRODUCT_PREFIX);

  /**
   * Kept in a static field so the listener wrapped on the next line stays strongly reachable while
   * this class is loaded.
   */
  private static final FileEventListener innerRecursiveListener = new DirtyListener();

  private static final FileEventListener listener = WeakUtil.weak(innerRecursiveListener);

  /**
   * Milliseconds, since it is added to lastScan and compared with System.currentTimeMillis().
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Cleared by onFailure and never set back to true here; while false, isRescanNeeded answers true
   * after every interval.
   */
  private static volatile boolean isEnabled = ResourceIntegrationFactory.getInstance().isEnabled();

  private static volatile boolean init = false;

  private static volatile boolean dirty = false;

  private static volatile long lastScan = System.currentTimeMillis();

  private static class DirtyListener implements FileEventListener {
    public boolean isRecursive() {
      return true;
    }
    public void onFileAdd(File file) {
      dirty = true;
    }
    public void onFileChange(File file) {
      dirty = true;
    }
    public void onFileRemove(File file) {
      dirty = true;
    }
    public void onFileDirty(File file) {
      // Clears init instead of setting dirty, so the next init call registers the listeners again.
      init = false;
    }
    public void onFailure() {
      isEnabled = false;
    }
  }

  public static void init(RebelServletContext servletContext) {
    // Does nothing once registration has fully succeeded or after monitoring is disabled; every
    // early return below leaves init false, so a later call retries.
    if (!init && isEnabled) {
      String path = servletContext.getRealPath(WEB_INF_CLASSES_PATH);
      if (path == null) {
        log.info("Could not find real path for virtual path '" + WEB_INF_CLASSES_PATH + "'");
        return;
      }

      File dir = new File(path);
      if (!dir.exists()) {
        log.info("Folder " + path + " matching virtual path '" + WEB_INF_CLASSES_PATH + "' does not exist");
        return;
      }

      RebelXmlIntegrationFactory xmlIntegration = RebelXmlIntegrationFactory.getInstance();
      RebelSource[] rebelSources = xmlIntegration.getRebelClassPathSources(dir);
      // A null result means no rebel.xml class path sources apply to WEB-INF/classes.
      if (rebelSources == null) {
        // Treat entire application (WAR) folder as one element
        String appRootPath = servletContext.getRealPath("/");
        if (appRootPath == null) {
          log.info("Could not find real path for virtual path '/'");
          return;
        }

        File appRoot = new File(appRootPath);
        if (!appRoot.exists()) {
          log.info("Folder " + appRoot + " matching virtual path '/' does not exist");
          return;
        }

        log.trace("Listening for FS events in {}", appRoot);
        if (ResourceIntegrationFactory.getInstance().addFileListener(appRoot.getAbsoluteFile(), listener)) {
          init = true;
        }

        return;
      }

      // Class folders are registered before web folders; if any registration is refused, init
      // stays false and a later call runs addFileListener again, including for folders that were
      // already accepted.
      if (!listen(rebelSources)) {
        return;
      }

      rebelSources = xmlIntegration.getRebelWebSources(dir);
      if (rebelSources != null && !listen(rebelSources)) {
        return;
      }

      init = true;
    }
  }

  /**
   * Returns false at the first folder whose registration is refused; an empty array returns true.
   */
  private static boolean listen(RebelSource[] rebelSources) {
    for (int i = 0; i < rebelSources.length; i++) {
      RebelSource source = rebelSources[i];
      File rebelDir = source.getDir();
      log.trace("Listening for FS events in {}", rebelDir);
      if (!ResourceIntegrationFactory.getInstance().addFileListener(rebelDir.getAbsoluteFile(), listener)) {
        return false;
      }
    }
    return true;
  }

  public static boolean isRescanNeeded() {
    // With CHECK_INTERVAL 3000 and lastScan 10000, the answer at 12000 is false without looking at
    // any flag. At 13500 it is true if monitoring is disabled or not initialized, and otherwise it
    // is the dirty flag.
    if (lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
      if (!isEnabled || !init) {
        return true;
      } else {
        return dirty;
      }
    } else {
      return false;
    }
  }

  /**
   * Only restarts the interval; dirty is left as it is.
   */
  public static void reset() {
    lastScan = System.currentTimeMillis();
  }

  public static void eventConsumed() {
    dirty = false;
  }
}
