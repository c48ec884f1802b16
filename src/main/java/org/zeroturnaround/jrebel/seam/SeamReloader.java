/*
 * Drives Seam reloading for each servlet context. registerInitialization stores the context's Seam
 * initialization object in a ReloadHelper that listens to that context's requests. Before each
 * request, the helper reloads the navigation files when JrDirMonitor reports that a rescan is due
 * and a monitored file has changed. reload(Object) starts directory monitoring, reloads
 * components, marks the change as consumed and restarts the interval. registerConfigurationFiles
 * fills and locks the set of monitored navigation files, and a thread-local flag keeps a thread
 * from starting a new reload while it is already inside one.
 */
package org.zeroturnaround.jrebel.seam;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class SeamReloader {

  private static final Logger log = LoggerFactory.getLogger(SeamPlugin.PRODUCT_PREFIX);

  /**
   * Holds TRUE on a thread only while that thread runs a reload; null means no reload is in
   * progress there.
   */
  private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

  /**
   * WeakHashMap keys are held weakly, so an entry can go away once its servlet context is no
   * longer referenced elsewhere; the synchronized wrapper serializes access to the map.
   */
  private static Map<Object, ReloadHelper> initializationsMap = Collections.synchronizedMap(new WeakHashMap<Object, ReloadHelper>());

  private static Set<String> registeredComponents = Collections.synchronizedSet(WeakUtil.<String>createWeakHashSet());



  private static class ReloadHelper extends RequestListenerAdapter {

    private final JrInitialization initialization;
    private final WeakReference<Object> servletContext;

    ReloadHelper(Object servletContext, Object initialization) {
      this.initialization = (JrInitialization) initialization;
      this.servletContext = new WeakReference<Object>(servletContext);
      // Registers this helper for the context's requests through the inherited weak field; the
      // context must be a RebelServletContext, or the cast fails.
      RequestIntegrationFactory.getInstance().addRequestListener((RebelServletContext) servletContext, weak);
    }

    JrInitialization getInitialization() {
      return initialization;
    }

    public void beforeRequest() {
      // This path calls neither JrDirMonitor.reset nor eventConsumed, so after the interval has
      // passed the check gives the same answer on each request until reload(Object) restarts the
      // interval.
      if (!JrDirMonitor.isRescanNeeded()) {
        return;
      }

      // Skipped when this thread is already inside a reload, so a request handled during a reload
      // does not start another one.
      if (!isReloading())
        try {
          setReloading();
          ServletContextHolder.set(servletContext.get());
          reloadPages(initialization);
        } finally {
          unsetReloading();
          ServletContextHolder.set(null);
        }
    }
  }

  public static boolean isReloading() {
    return reloading.get() != null;
  }

  private static void setReloading() {
    reloading.set(Boolean.TRUE);
  }

  private static void unsetReloading() {
    reloading.set(null);
  }

  public static void registerInitialization(Object servletContext, Object init) {
    log.info("Prepared " + SeamPlugin.PRODUCT_PREFIX + " for component rescanning (remembered the Initialization object).");
    // A later registration for the same context replaces the stored helper and its initialization
    // object.
    initializationsMap.put(servletContext, new ReloadHelper(servletContext, init));
  }

  public static void reload(Object servletContext) {
    if (!JrDirMonitor.isRescanNeeded()) {
      return;
    }

    // If this thread is already reloading, the work is skipped, but the interval at the end is
    // still restarted.
    if (!isReloading())
      try {
        setReloading();
        ServletContextHolder.set(servletContext);

        JrInitialization initialization = getInitialization(servletContext);
        if (initialization == null) {
          log.info("Component reloading cannot be performed : failed to find Initialization object!");
        } else {
          // Registers the directory listeners if that has not succeeded yet, so changes made after
          // this reload are tracked.
          JrDirMonitor.init((RebelServletContext) servletContext);

          log.info("Triggering " + SeamPlugin.PRODUCT_PREFIX + " component reloading");
          reload(initialization);

          // now has been consumed
          JrDirMonitor.eventConsumed();
        }

      } finally {
        // If reloading throws, the exception propagates past the interval restart and dirty stays
        // set, so the next call retries straight away.
        unsetReloading();
        ServletContextHolder.set(null);
      }

    // in any case, requests are fine from here on
    JrDirMonitor.reset();
  }

  private static void reload(JrInitialization initialization) {
    // The null check covers the logger returning no stop watch; the finally block stops the timer
    // even when reloading throws.
    StopWatch sw = log.createStopWatch(SeamReloader.class.getSimpleName() + ".reload");
    try {
      initialization.__jrReloadComponents();
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private static void reloadPages(JrInitialization initialization) {
    StopWatch sw = log.createStopWatch(SeamReloader.class.getSimpleName() + ".reloadPages");
    try {
      JrInitializationExtension initializationHandle = initialization.__getInitializationExtension();
      // Navigation files are reloaded only when at least one monitored file reports a change.
      if (initializationHandle.needsPagesXmlsReload()) {
        initialization.__jrReloadPagesXml();
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Registers the navigation files to monitor with the Initialization extension of the given servlet context,
   * then locks the extension.
   */
  public static void registerConfigurationFiles(String[] pagesXmlResources, List<URL> fileUrls, Object servletContext) {
    // Nothing is registered for a null context, a context that is not a RebelServletContext, or
    // one never passed to registerInitialization.
    JrInitialization init = getInitialization(servletContext);
    if (init == null) {
      log.info("Cannot register " + SeamPlugin.PRODUCT_PREFIX + " configuration : the Init object cannot be found!");
    } else {
      JrInitializationExtension extension = init.__getInitializationExtension();

      // A locked extension is left unchanged: the incoming paths and URLs are only logged, and the
      // call returns normally.
      if (extension.isLocked()) {
        log.info("WARNING. Not adding the following configuration resources as the JrInitializationExtension is already frozen!");
        log.error(new IllegalStateException("Tried to change JrInitializationExtension after it has been locked!"));

        log.info("    New incoming pagesXmlResources were:");
        for (int i = 0; i < pagesXmlResources.length; i++) {
          log.info("         --- " + pagesXmlResources[i]);
        }

        log.info("    New incoming fileUrls were:");
        for (int i = 0; i < fileUrls.size(); i++) {
          log.info("         --- " + fileUrls.get(i));
        }
        return;
      }

      log.info("Registering navigation configuration files (pages.xml, etc) to Initialization.");
      // start from an empty list of monitored files
      extension.resetConfiguration();

      // this could be > pagesXmlResources.length, because it also includes single "[view-id].page.xml" files, not just
      // pages.xml
      Set<String> registeredPaths = new HashSet<String>();

      for (int i = 0; i < pagesXmlResources.length; i++) {
        String navigationFilePath = pagesXmlResources[i];
        // Paths that have no real path in this context are skipped and not recorded.
        String realPath = ((RebelServletContext) servletContext).getRealPath(navigationFilePath);
        if (realPath != null) {
          extension.registerMonitoredPageXmlFile(realPath);
          registeredPaths.add(realPath);
        }
      }

      if (fileUrls.size() > 0) {
        log.info("Registering URLs for single-view [view-id].page.xml files: ");
        for (int i = 0; i < fileUrls.size(); i++) {
          URL url = fileUrls.get(i);

          // We have to eliminate duplicates, the extension would register every passed url and
          // pages.xml file separately
          String path = url.getPath();
          // Compares the URL path with the real paths collected above. For example, a file URL
          // whose path is /app/WEB-INF/pages.xml is skipped when that real path is already
          // registered, and a repeated URL is added only once.
          if (!registeredPaths.contains(path)) {
            registeredPaths.add(path);
            extension.registerFineGrainedPageXml(url);
          }
        }
      } else {
        log.info("No URLs for single-view [view-id].page.xml files.");
      }

      // Also monitor every *.page.xml file lying directly in the web root directory.
      try {
        // If the root has no real path or cannot be listed, the resulting exception is caught and
        // logged, and the extension is still locked afterwards.
        String path = ((RebelServletContext) servletContext).getRealPath("/");
        File f = new File(path);
        File[] childFiles = f.listFiles();
        for (int i = 0; i < childFiles.length; i++) {
          File childFile = childFiles[i];
          String childPath = childFile.getPath();

          if (childFile.isFile() && childPath.endsWith(".page.xml")) {
            extension.registerMonitoredPageXmlFile(childPath);
          }
        }
      } catch (Exception e) {
        log.error(null, e);
      }

      // lock the extension data
      extension.lock();
    }
  }

  /**
   * Same as the three-argument form, with no single-view URLs.
   */
  public static void registerConfigurationFiles(String[] pagesXmlResources, Object servletContext) {
    registerConfigurationFiles(pagesXmlResources, new ArrayList<URL>(), servletContext);
  }

  /**
   * Returns the Initialization object registered for the given servlet context, or null if there is none.
   */
  private static JrInitialization getInitialization(Object servletContext) {
    if (servletContext == null) {
      return null;
    }

    if (RebelServletContext.class.isAssignableFrom(servletContext.getClass())) {
      ReloadHelper rh = initializationsMap.get(servletContext);
      if (rh != null) {
        return rh.getInitialization();
      }
    }

    return null;
  }

  public static void registerComponent(String name) {
    registeredComponents.add(name);
  }

  public static boolean isRegistered(String name) {
    return registeredComponents.contains(name);
  }
}
