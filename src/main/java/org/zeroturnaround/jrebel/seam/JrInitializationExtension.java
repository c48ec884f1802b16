/*
 * Holds the file-change monitors for one Seam initialization: an optional monitor for
 * WEB-INF/components.xml and a list of monitors for navigation files. Navigation files are added
 * through the two register methods only while the object is unlocked; after lock they throw
 * IllegalStateException until unlock is called. The two query methods poll these monitors so
 * callers can decide whether components.xml or the navigation files need reloading.
 */
package org.zeroturnaround.jrebel.seam;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.FileResource;

/**
 * Glue class to coordinate initialization and component scanning events
 */
public final class JrInitializationExtension {

  private static final Logger LOG = LoggerFactory.getLogger(SeamPlugin.PRODUCT_PREFIX);

  /**
   * Resources for monitored pages.xml files (and *.page.xml).
   */
  private List<MonitoredResource> monitoredPagesXmlResources;
  
  /**
   * Resource for locating exact location for Seam components.xml
   */
  private MonitoredResource componentsXmlResource;

  /**
   * This flag signals, whether the JrInitializationExtension has been "locked".
   *   Locking prevents adding new files to monitoredPagesXmlResources once the configuration
   *   has been registered.
   */
  private volatile boolean locked = false;

  /**
   * Sets up components.xml monitoring and an empty list of monitored navigation files.
   */
  public JrInitializationExtension(Object servletContext) {
    // The constructor has to call resetConfiguration, because that call creates the list that the
    // register and query methods use.
    this.initializeComponentsXmlMonitoring(servletContext);
    this.resetConfiguration();
  }

  /**
   * Locates components.xml and configure MonitoredResource instance for it
   */
  private void initializeComponentsXmlMonitoring(Object servletContext) {
    // With a null context, or when no real path is found, componentsXmlResource stays null and
    // hasComponentsXmlChanged always returns false.
    if (servletContext != null) {
    	// A non-null context that is not a RebelServletContext fails here with ClassCastException.
    	String realPath = ((RebelServletContext) servletContext).getRealPath("/WEB-INF/components.xml");
      if (realPath != null) {
        LOG.info("Starting to monitor components.xml at " + realPath);
        componentsXmlResource = new MonitoredResource(new FileResource(new File(realPath)));
      }
    }
  }  

  /**
   * Adds another pages.xml (or *.page.xml) location to watch.
   */
  public void registerMonitoredPageXmlFile(String realPath) {
    if (!locked) {
      // Nothing filters duplicates here, so registering the same path twice adds two monitors.
      MonitoredResource rmod = new MonitoredResource(new FileResource(new File(realPath)));
      monitoredPagesXmlResources.add(rmod);
      LOG.info(" -- Registered navigation file resource: " + realPath);
    } else {
      throw new IllegalStateException("Tried to change JrInitializationExtension after it has been locked!");
    }
  }

  /**
   * Adds a fine-grained view-id.[view-extension].page.xml file to watch. Real paths can't be provided there, so
   * the url is given directly.
   */
  public void registerFineGrainedPageXml(URL url) {
    if (!locked) {
      MonitoredResource rmod = new MonitoredResource(ResourceUtil.asResource(url));
      monitoredPagesXmlResources.add(rmod);

      LOG.info(" -- Registered fine-grained view navigation file resource: " + url);
    } else {
      // Unlike registerMonitoredPageXmlFile, this also echoes the error through the logger before
      // throwing.
      LOG.infoEcho("ERROR! Tried to change JrInitializationExtension after it has been locked!");
      throw new IllegalStateException("Tried to change JrInitializationExtension after it has been locked!");
    }
  }

  /**
   * Release lock.
   */
  public void unlock() {
    locked = false;
  }

  /**
   * Lock this initializer.
   */
  public void lock() {
    locked = true;
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean needsPagesXmlsReload() {
    boolean needsUpdate = false;
    // modified() is called on every resource in each pass, even after an earlier one has reported
    // a change, because it is evaluated before the OR. An empty list returns false.
    for (int i = 0; i < monitoredPagesXmlResources.size(); i++) {
      MonitoredResource resource = monitoredPagesXmlResources.get(i);
      boolean isResourceModified = resource.modified();
      needsUpdate = (needsUpdate || isResourceModified);
    }
    return needsUpdate;
  }
  
  public boolean hasComponentsXmlChanged() {
    // Without a components.xml monitor there is never a change to report.
    if (componentsXmlResource == null) {
      return false;
    }
    
    return componentsXmlResource.modified();
  }

  /**
   * Replaces the list instead of clearing it, and does not check the lock, so it also empties a
   * locked extension.
   */
  public void resetConfiguration() {
    this.monitoredPagesXmlResources = new ArrayList<MonitoredResource>();
  }
}
