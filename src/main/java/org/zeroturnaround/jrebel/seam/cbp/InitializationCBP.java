/*
 * Patches Seam's Initialization class so a running application can rescan and reinstall components
 * and reload pages.xml. Two fields feed the added __jrReloadComponents and __jrReloadPagesXml
 * methods: the Init passed to installComponents, and a JrInitializationExtension created at the
 * start of each init, when the instance also registers with SeamReloader. While SeamReloader
 * reports reloading, component-descriptor info logging and IllegalStateException from
 * addComponentDescriptor are suppressed. Components redefined in XML are marked dirty instead of
 * being registered as new. process computes isSeam20 first and adds fields before the methods
 * whose source refers to them.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.seam.JrInitialization;
import org.zeroturnaround.jrebel.seam.ScannerHelper;
import org.zeroturnaround.jrebel.seam.SeamReloader;
import org.zeroturnaround.jrebel.seam.ServletContextHolder;

public class InitializationCBP extends CacheAwareJavassistClassBytecodeProcessor {

    private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Seam\")";

    /**
     * Set by initializeIsSeam20 and read by the reload-method builders during the same process
     * call; true when installHotDeployableComponents is not declared.
     */
    private boolean isSeam20;

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports give the generated snippets short names such as List, File, Pages,
        // Contexts and ServletLifecycle.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.lang.ref");
        cp.importPackage("java.util");
        cp.importPackage("java.io");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.jrebel.seam");
        cp.importPackage("org.jboss.seam");
        cp.importPackage("org.jboss.seam.navigation");
        cp.importPackage("org.jboss.seam.contexts");
        cp.importPackage("org.jboss.seam.exception");
        cp.importPackage("org.jboss.seam.deployment");

        // Must run before addJrReloadComponents and addJrReloadPagesXml, which both branch on
        // isSeam20.
        initializeIsSeam20(ctClass);
        addInitBackingField(cp, ctClass);
        addInitializationExtension(cp, ctClass);
        patchInstallComponents(cp, ctClass);
        addJrReloadComponents(cp, ctClass);
        patchAddComponentDescriptor(ctClass);
        addJrReloadPagesXml(cp, ctClass);
        markComponentsDefinedInXmlForReinit(cp, ctClass);
        processWarRootDeploymentStrategy(ctClass);

        ctClass.addInterface(cp.get(JrInitialization.class.getName()));
    }

    private void addInitBackingField(ClassPool cp, CtClass ctClass)
            throws CannotCompileException, NotFoundException {
        // Filled by the installComponents patch, so it stays null until installComponents has
        // returned once; the timestamp snippet guards against that.
        ctClass.addField(new CtField(cp.get("org.jboss.seam.core.Init"), "__init", ctClass));
    }

    private void addInitializationExtension(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        ctClass.addField(new CtField(
                cp.get("org.zeroturnaround.jrebel.seam.JrInitializationExtension"),
                "__initializationExtension",
                ctClass));

        // Exposes the extension created in init; returns null before init has run.
        CtMethod getterMethod = CtNewMethod.make("public org.zeroturnaround.jrebel.seam.JrInitializationExtension __getInitializationExtension() {"
                + "  return __initializationExtension;"
                + "}", ctClass);
        ctClass.addMethod(getterMethod);

        // Each later insertBefore is placed ahead of the existing code, so the
        // ServletContextHolder.set added by processWarRootDeploymentStrategy runs before this
        // block at run time.
        ctClass.getDeclaredMethod("init").insertBefore(
                "{"
                        + "  __initializationExtension = new org.zeroturnaround.jrebel.seam.JrInitializationExtension($0.servletContext);"
                        + SeamReloader.class.getName() + ".registerInitialization($0.servletContext, $0);"
                        + "}");
    }

    // remembers the Init instance passed to installComponents
    private void patchInstallComponents(ClassPool cp, CtClass ctClass)
            throws NotFoundException, CannotCompileException {
        CtMethod m = ctClass.getDeclaredMethod("installComponents");
        // Without asFinally, the assignment runs only when installComponents returns normally; a
        // throw leaves the previous __init in place.
        m.insertAfter("__init = $1;");
    }

    private void addJrReloadComponents(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        // The strategy field name differs by version: deploymentStrategy when isSeam20,
        // standardDeploymentStrategy otherwise.
        String deploymentStrategy = isSeam20 ? "deploymentStrategy" : "standardDeploymentStrategy";
        try {
            // getField also finds inherited fields. Any failure here yields a no-op
            // __jrReloadComponents, so the method exists for callers either way.
            ctClass.getField(deploymentStrategy);
        } catch (Exception e) {
            ctClass.addMethod(CtNewMethod.make(
                    "public void __jrReloadComponents() {"
                            + "}"
                    , ctClass));
            // no deployment strategy field, so components are not reinitialized
            return;
        }

        // Generated body: returns when the strategy field is null; otherwise runs the strategy's
        // scan, timed by a stopwatch that is stopped even if scan throws. It then calls
        // scanForComponents and swaps in empty factoryDescriptors and eventListenerDescriptors, so
        // installComponents sees only what this pass collects; the finally puts the previous ones
        // back, also on the early return or a throw. /WEB-INF/components.xml is re-read
        // only when the extension reports a change, and components are installed with the Init
        // captured from installComponents.
        ctClass.addMethod(CtNewMethod.make(
                "public void __jrReloadComponents() {"
                        + "  List _factoryDescriptors = factoryDescriptors;"
                        + "  Map _eventListenerDescriptors = eventListenerDescriptors;"
                        + "  try {"
                        + LOG + ".info(\"Rescanning for classes.\");"
                        + "      if (" + deploymentStrategy + " != null) {"
                        + "        org.zeroturnaround.javarebel.StopWatch sw = null;"
                        + "        try { "
                        + "          sw = " + LOG + ".createStopWatch(\"Seam.DeploymentStrategy.scan\");"
                        + "          " + deploymentStrategy + ".scan(); "
                        + "        } finally {"
                        + "          if (sw != null) sw.stop();"
                        + "        } "
                        + "      } else {"
                        + "        return;"
                        + "      }"
                        + "      scanForComponents(); "
                        + LOG + ".info(\"Installing new components to ApplicationContext.\");"
                        + "      _factoryDescriptors = factoryDescriptors;"
                        + "      _eventListenerDescriptors = eventListenerDescriptors;"
                        + "      factoryDescriptors = new ArrayList();"
                        + "      eventListenerDescriptors = new HashMap();"
                        + "      if (__initializationExtension.hasComponentsXmlChanged()) {"
                        + LOG + ".info(\"(Found updates to components.xml)\");"
                        + "        initComponentsFromXmlDocument(\"/WEB-INF/components.xml\"); "
                        + "      }"
                        + "      installComponents(__init); "
                        + "  } finally {"
                        + "    factoryDescriptors = _factoryDescriptors;"
                        + "    eventListenerDescriptors = _eventListenerDescriptors;"
                        + "  }"
                        + "}"
                , ctClass));
    }

    /**
     * Splits addComponentDescriptor in two: a renamed copy keeps the original logic, and the
     * original name becomes a wrapper around it.
     */
    private void patchAddComponentDescriptor(CtClass ctClass) throws NotFoundException, CannotCompileException {

        CtMethod m = ctClass.getDeclaredMethod("addComponentDescriptor");
        // The copy must be taken before setBody below, which discards m's original code.
        CtMethod originalMethod = CtNewMethod.copy(m, "addComponentDescriptorOriginal", ctClass, null);
        originalMethod.instrument(new ExprEditor() {
            public void edit(MethodCall mc) throws CannotCompileException {
                // Every LogProvider.info call in the copy, of any overload, becomes a call that
                // logs $1 only when no reload is in progress.
                if (mc.getClassName().equals("org.jboss.seam.log.LogProvider") && mc.getMethodName().equals("info")) {
                    mc.replace(
                            "{"
                                    + "  if (" + SeamReloader.class.getName() + ".isReloading()) {"
                                    + "  } else {"
                                    + "    log.info($1);"
                                    + "  }"
                                    + "}"
                    );
                }
            }
        });
        ctClass.addMethod(originalMethod);
        // During a reload, an IllegalStateException from the copy is swallowed; outside a reload
        // it is rethrown unchanged.
        m.setBody(
                "{"
                        + "  try {"
                        + "    addComponentDescriptorOriginal($1);"
                        + "   } catch (IllegalStateException e) {"
                        + "    if (" + SeamReloader.class.getName() + ".isReloading()) {"
                        + "    } else {"
                        + "      throw e;"
                        + "    }"
                        + "  } "
                        + "}"
        );
    }

    private void addJrReloadPagesXml(ClassPool cp, CtClass ctClass) throws CannotCompileException {
        boolean isInitSetWarTimestampAvailable;
        try {
            CtClass initClass = cp.get("org.jboss.seam.core.Init");
            // getDeclaredMethod throws NotFoundException rather than returning null, so the test
            // is true whenever Init declares setWarTimestamp under any signature. A missing Init
            // class also ends up false.
            isInitSetWarTimestampAvailable = initClass.getDeclaredMethod("setWarTimestamp") != null;
        } catch (NotFoundException e) {
            isInitSetWarTimestampAvailable = false;
        }

        String updateTimestampSnippet;
        // The timestamp update is emitted only when Init has setWarTimestamp, and is skipped at
        // run time while __init has not been captured.
        if (isInitSetWarTimestampAvailable) {
            updateTimestampSnippet =
                    "if (__init != null) {"
                            + "  __init.setWarTimestamp(warRootDeploymentStrategy.getTimestamp());"
                            + "}";
        } else {
            updateTimestampSnippet = "";
        }
        String contents;
        if (!isSeam20) {
            String warRootDeploymentStrategy = "";
            // Without a declared warRootDeploymentStrategy field, the snippet declares and scans a
            // local of that name. It is built from warRoot, servletContext and the classes, lib
            // and hot-deploy directories, so the references below compile against either the field
            // or the local.
            if (!JavassistUtil.hasDeclaredField(ctClass, "warRootDeploymentStrategy")) {
                warRootDeploymentStrategy =
                        "WarRootDeploymentStrategy warRootDeploymentStrategy =" +
                                " new WarRootDeploymentStrategy(Thread.currentThread().getContextClassLoader()," +
                                "                this.warRoot, this.servletContext," +
                                " new File[] { this.warClassesDirectory, this.warLibDirectory, this.hotDeployDirectory });" +
                                "warRootDeploymentStrategy.scan();";
            }
            // Generated body: when ServletLifecycle supplies no ServletContext, it only logs.
            // Otherwise, if a Pages component is stored in the context, it unlocks the extension
            // and re-initializes Pages with the strategy's .page.xml file names. It then removes
            // the Exceptions component's context attribute and updates the Init timestamp when
            // that snippet was emitted.
            contents =
                    "public void __jrReloadPagesXml() {"
                            + "  javax.servlet.ServletContext servletContext = ServletLifecycle.getServletContext();"
                            + "  if (servletContext != null) {"
                            + LOG + ".infoEcho(\"Reloading pages.xml.\");"
                            + "    Pages pages = (Pages) servletContext.getAttribute(Seam.getComponentName(Pages.class));"
                            + "    " + warRootDeploymentStrategy
                            + "    if (pages != null) {"
                            + "      __initializationExtension.unlock();"
                            + "      pages.initialize(warRootDeploymentStrategy.getDotPageDotXmlFileNames());"
                            + "    }"
                            + "    servletContext.removeAttribute(Seam.getComponentName(Exceptions.class));"
                            + updateTimestampSnippet
                            + LOG + ".info(\"Loading of navigation files (pages.xml) complete.\");"
                            + "  } else {"
                            + LOG + ".info(\"Not reloading pages.xml <== ServletContext instance cannot be found!\");"
                            + "  }"
                            + "}";
        } else {
            // Seam 2.0 gets a no-op body, so the method exists in both versions.
            contents = "public void __jrReloadPagesXml() {}";
        }
        ctClass.addMethod(CtNewMethod.make(contents, ctClass));
    }

    private void initializeIsSeam20(CtClass ctClass) throws NotFoundException {
        try {
            // Only the presence of installHotDeployableComponents is checked; its absence is taken
            // as Seam 2.0.
            ctClass.getDeclaredMethod("installHotDeployableComponents");
            isSeam20 = false;
        } catch (NotFoundException e) {
            isSeam20 = true;
        }
    }

    private void markComponentsDefinedInXmlForReinit(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        CtMethod installScannedComponentAndRoles = ctClass.getDeclaredMethod("installScannedComponentAndRoles");
        // Trace logging only; the scanned-component install path is otherwise unchanged.
        installScannedComponentAndRoles.insertBefore(LOG + ".trace(\"installing component: \" + $1);");
        CtMethod installComponentsFromDescriptor;
        try {
            CtClass[] types = {
                    cp.get("org.jboss.seam.deployment.FileDescriptor"),
                    cp.get("java.lang.ClassLoader")
            };
            // Looks up exactly the (FileDescriptor, ClassLoader) overload; any failure leaves only
            // the trace patch above in place.
            installComponentsFromDescriptor = ctClass.getDeclaredMethod("installComponentsFromDescriptor", types);
        } catch (Exception e) {
            // alternative implementation
            return;
        }
        // When ScannerHelper.checkIfSafeToSkip accepts this Initialization and the descriptor's
        // URL, the descriptor's components are not installed again.
        installComponentsFromDescriptor.insertBefore(
                "if (" + ScannerHelper.class.getName() + ".checkIfSafeToSkip($0, $1.getUrl())) {" +
                        LOG + ".trace(\"xml component is not changed, skiping... \" + $1 + \" classloader: \" + $2);" +
                        "   return;" +
                        "}" +
                        LOG + ".trace(\"installing xml component: \" + $1 + \" classloader: \" + $2);"
        );
        CtMethod installComponentFromXmlElementMethod =
                ctClass.getDeclaredMethod("installComponentFromXmlElement");
        // Runs after a normal return, with $2 as the component name. The first time a name is
        // seen, it is registered with SeamReloader. Later, with an active application context, the
        // existing component is marked dirty so it reconfigures lazily, and a null lookup is
        // ignored. A known name without an active context is registered again.
        installComponentFromXmlElementMethod.insertAfter(
                "boolean knownComponent = " + SeamReloader.class.getName() + ".isRegistered($2);" +
                        "if(knownComponent && org.jboss.seam.contexts.Contexts.isApplicationContextActive()) {" +
                        "   ComponentInitialization comp = Component.forName($2);" +
                        LOG + ".trace(\"reinitializing component: \" + $2 + \" > \" + comp);" +
                        "   if (comp != null) {" +
                        "       comp.markDirty();" +
                        "   }" +
                        "} else {" +
                        SeamReloader.class.getName() + ".registerComponent($2);" +
                        "}");
    }

    private void processWarRootDeploymentStrategy(CtClass ctClass) throws NotFoundException, CannotCompileException {
        CtMethod m = ctClass.getDeclaredMethod("init");
        // the servlet context is held only while init runs
        m.insertBefore(
                ServletContextHolder.class.getName() + ".set(this.servletContext);");
        // asFinally is true, so the context is not left in the holder after init, even when init
        // throws.
        m.insertAfter(
                ServletContextHolder.class.getName() + ".set(null);", true);

    }
}
