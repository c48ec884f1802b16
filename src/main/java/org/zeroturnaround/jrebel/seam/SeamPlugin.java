/*
 * Registers the JRebel integration processors for Seam 2 classes and describes the plugin to
 * JRebel. preinit always installs processors for the component, interceptor, entity manager proxy,
 * scanner, deployment strategy and VFSScanner classes. The processors tied to reloading are added
 * only when a system property does not turn component reloading off, and a logging processor is
 * added only at trace level. checkDependencies decides whether the plugin applies at all, based on
 * which classes the application's class resource source can find.
 */
package org.zeroturnaround.jrebel.seam;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.seam.cbp.AbstractScannerCBP;
import org.zeroturnaround.jrebel.seam.cbp.ComponentCBP;
import org.zeroturnaround.jrebel.seam.cbp.EntityManagerProxyInterceptorCBP;
import org.zeroturnaround.jrebel.seam.cbp.FileDescriptorCBP;
import org.zeroturnaround.jrebel.seam.cbp.HotDeployFilterCBP;
import org.zeroturnaround.jrebel.seam.cbp.InitializationCBP;
import org.zeroturnaround.jrebel.seam.cbp.JbpmCBP;
import org.zeroturnaround.jrebel.seam.cbp.Log4JProviderCBP;
import org.zeroturnaround.jrebel.seam.cbp.PagesCBP;
import org.zeroturnaround.jrebel.seam.cbp.RootInterceptorCBP;
import org.zeroturnaround.jrebel.seam.cbp.SeamListenerCBP;
import org.zeroturnaround.jrebel.seam.cbp.SeamPhaseListenerCBP;
import org.zeroturnaround.jrebel.seam.cbp.ServletLifecycleCBP;
import org.zeroturnaround.jrebel.seam.cbp.StandardDeploymentStrategyCBP;
import org.zeroturnaround.jrebel.seam.cbp.URLScannerCBP;
import org.zeroturnaround.jrebel.seam.cbp.VFSScannerCBP;
import org.zeroturnaround.jrebel.seam.cbp.WarRootDeploymentStrategyCBP;
import org.zeroturnaround.jrebel.seam.test.ClassDescriptorCBP;

public class SeamPlugin implements Plugin {

  /**
   * Used as the logger name by the classes in this package and as the product name in their log
   * messages.
   */
  public final static String PRODUCT_PREFIX = "Seam";
  private final static Logger LOG = LoggerFactory.getLogger(PRODUCT_PREFIX);

  /**
   * Minimum interval between consecutive attempts to reload either pages.xml or components.xml (non-server scan)
   */
  public static final int RELOAD_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  public void preinit() {
    // Every processor is registered with this plugin's own class loader and keyed by the fully
    // qualified name of the Seam class it handles.
    ClassLoader cl = SeamPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.jboss.seam.Component", new ComponentCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.seam.intercept.RootInterceptor", new RootInterceptorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.seam.persistence.EntityManagerProxyInterceptor", new EntityManagerProxyInterceptorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.seam.deployment.AbstractScanner", new AbstractScannerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.seam.deployment.WarRootDeploymentStrategy", new WarRootDeploymentStrategyCBP());

    // Component reloading stays on unless the system property rebel.seam.componentReloading equals
    // false in any letter case. For example, FALSE turns it off, while TRUE, no or an unset
    // property keep it on.
    boolean enableComponentReloading = true;
    String paramValue = System.getProperty("rebel.seam.componentReloading");
    if (paramValue != null && paramValue.equalsIgnoreCase("false")) {
      enableComponentReloading = false;
    }

    // VFSScannerCBP is told whether component reloading is turned off
    integration.addIntegrationProcessor(cl, "org.jboss.seam.integration.jbossas.vfs.VFSScanner", new VFSScannerCBP(enableComponentReloading));

    // automatic seam component and pages.xml navigation reloading
    if (enableComponentReloading) {
      // Everything in this block is skipped when component reloading is off, so reloading of
      // navigation files and of components is turned on or off together.
      LOG.info("Applying experimental JRebel-Seam patches for component reloading support");
      integration.addIntegrationProcessor(cl, "org.jboss.seam.init.Initialization", new InitializationCBP());
      integration.addIntegrationProcessor(cl, "org.jboss.seam.jsf.SeamPhaseListener", new SeamPhaseListenerCBP());
      integration.addIntegrationProcessor(cl, "org.jboss.seam.navigation.Pages", new PagesCBP());

      // The rebel.enable_test_hacks configuration flag is passed only to the FileDescriptor
      // processor.
      boolean isTest = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
      integration.addIntegrationProcessor(cl, "org.jboss.seam.deployment.FileDescriptor", new FileDescriptorCBP(isTest));
      if (isTest) integration.addIntegrationProcessor(cl, "org.jboss.seam.deployment.ClassDescriptor", new ClassDescriptorCBP());
      integration.addIntegrationProcessor(cl, "org.jboss.seam.deployment.URLScanner", new URLScannerCBP());
      integration.addIntegrationProcessor(cl, "org.jboss.seam.web.HotDeployFilter", new HotDeployFilterCBP());
      integration.addIntegrationProcessor(cl, "org.jboss.seam.deployment.StandardDeploymentStrategy", new StandardDeploymentStrategyCBP());

      // also support the servlet support in Seam
      integration.addIntegrationProcessor(cl, "org.jboss.seam.contexts.ServletLifecycle", new ServletLifecycleCBP());

      // and finally, support Jbpm
      integration.addIntegrationProcessor(cl, "org.jboss.seam.bpm.Jbpm", new JbpmCBP());
      integration.addIntegrationProcessor(cl, "org.jboss.seam.servlet.SeamListener", new SeamListenerCBP());
    }

    // Checked once, during preinit, so turning trace logging on later does not add the
    // Log4JProvider processor.
    if (LOG.isTraceEnabled()) {
      integration.addIntegrationProcessor(cl, "org.jboss.seam.log.Log4JProvider", new Log4JProviderCBP());
    }

    // RELOAD_INTERVAL is the configured check interval, logged here in milliseconds.
    LOG.info(PRODUCT_PREFIX + " plugin initialized. Minimum interval between consecutive component / pages.xml reload attempts: " + RELOAD_INTERVAL + " milliseconds.");
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The plugin applies when either org.jboss.seam.Instance or the VFSScanner class is found, and
    // never when the named web listener class is present, whatever else is found.
    return (crs.getClassResource("org.jboss.seam.Instance") != null || crs.getClassResource("org.jboss.seam.integration.jbossas.vfs.VFSScanner") != null)
           && crs.getClassResource("com.epoint.web.session.EpointJWebListener") == null;
  }

  public String getAuthor() {
    return null;
  }

  /**
   * Returns an HTML fragment of list items, one per supported feature, plus a closing notice.
   */
  public String getDescription() {
    return "<li>Supports loading new Seam 2 component definitions, either from annotated Java classes or from components.xml. Renaming or removing existing definitions is not supported.</li>" +
    "<li>Refreshes seam component metadata and interceptors on class change. Supports reloading Seam method metadata annotations like @Observer, @RaiseEvent, etc.</li>" +
    "<li>Supports reloading navigation files (pages.xml, *.page.xml) outside Seam's development mode (supported for Seam 2.1.x and 2.2.x).</li>" +
    "<li><em>Notice: </em>It is recommended to turn off Seam's development mode while using Seam together with JRebel.</li>";
  }

  public String getId() {
    return "seam_plugin";
  }

  public String getName() {
    return "Seam 2 plugin";
  }

  public String getWebsite() {
    return null;
  }
}
