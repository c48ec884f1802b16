/*
 * Turns a Seam component class into a listener that rebuilds its own metadata after its bean class
 * is reloaded. Each instance built through a super-calling constructor keeps a weak reference to
 * the servlet context and registers itself for reload events on getBeanClass(). A reload either
 * reconfigures at once or, when no application context is active, only sets the __dirty flag. Once
 * that flag is set, every public instance method reconfigures on entry if a context exists. The
 * steps in process run in this order because the generated source refers to fields and methods
 * added by earlier steps.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.seam.ComponentInitialization;

public class ComponentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * A source fragment, not a logger: it is spliced into generated code so each generated call
   * looks up the "Seam" logger at run time.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Seam\")";

  /**
   * Used by this processor itself while it instruments the class.
   */
  private static final Logger log = LoggerFactory.getLogger("Seam");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Lets the generated source below use short names such as WeakReference, HashMap,
    // ServletContext and Contexts.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("javax.servlet.ServletContext");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.seam");
    cp.importPackage("org.jboss.seam.contexts");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(ComponentInitialization.class.getName()));

    patchConstructors(ctClass);
    addField(ctClass);
    addReconfigure(ctClass);
    implementComponentInitialization(ctClass);
    implementClassEventListener(ctClass);
    patchMethods(ctClass);
  }

  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private WeakReference __context;", ctClass));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Constructors that delegate with this(...) are skipped, so the registration runs once per
      // object, at the end of the super-calling constructor.
      if (constructor.callsSuper()) {
        constructor
            .insertAfter("__context = new WeakReference(org.zeroturnaround.jrebel.seam.ServletContextHolder.get());"
                + "ReloaderFactory.getInstance().addClassReloadListener(getBeanClass(), WeakUtil.weakCEL($0));");
      }
    }
  }

  private void addField(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(new CtField(CtClass.booleanType, "__dirty", ctClass), "false");
  }

  private void addReconfigure(CtClass ctClass) throws CannotCompileException {
    // __dirty is cleared first, so a patched public method called while the members are rebuilt
    // does not start a nested reconfigure. The method does nothing when the weakly held context is
    // gone or carries the end-of-life attribute. Otherwise it drops every cached lifecycle method
    // and gives each member collection a new empty instance, so initMembers refills it rather than
    // appending. It then re-runs member, interceptor and initializer setup. logInstances is reset
    // only when the class declares it, since the source would not compile otherwise.
    ctClass.addMethod(CtNewMethod.make(
        "private void __reconfigure() {"
            + "  __dirty = false;"
            + "  ServletContext jrContext = __context.get();"
            + "  if (jrContext == null) return; "
            + "   Boolean endOfLife = (Boolean)jrContext.getAttribute(\"jrebel.seam.end_of_life\");"
            + "  if (endOfLife != null) {"
            + "    " + LOG + ".info(\"Prevented reconfiguring Seam component '\" + name + \"' (ServletContext lifecycle ended)\");"
            + "    return;"
            + "   }"
            + "  Context ac = Contexts.getApplicationContext();"
            + LOG + ".infoEcho(\"Reconfiguring Seam component '\" + name + \"' [\" + getBeanClass().getName() +\"]\");"

            + "  destroyMethod = null;"
            + "  createMethod = null;"
            + "  unwrapMethod = null;"
            + "  preDestroyMethod = null;"
            + "  postConstructMethod = null;"
            + "  prePassivateMethod = null;"
            + "  postActivateMethod = null;"
            + "  removeMethods = new HashMap();"
            + "  lifecycleMethods = new HashSet();"
            + "  conversationManagementMethods = new HashSet();"
            + "  inAttributes = new ArrayList();"
            + "  outAttributes = new ArrayList();"
            + "  parameterSetters = new ArrayList();"
            + "  dataModelGetters = new ArrayList();"
            + "  pcAttributes = new ArrayList();"
            + "  dataModelSelectionSetters = new HashMap();"
            + "  interceptors = new ArrayList();"
            + "  clientSideInterceptors = new ArrayList();"
            + "  initializerSetters = new HashMap();"
            + "  initializerFields = new HashMap();"
            + "  logFields = new ArrayList();"
            + (JavassistUtil.hasDeclaredField(ctClass, "logInstances") ? "logInstances = new ArrayList();" : "")
            + "  initMembers(getBeanClass(), ac);"
            + "  if (interceptionEnabled) {"
            + "    initInterceptors();"
            + "  }"
            + "  initInitializers(ac);"
            + "}"
        , ctClass));

  }


  private void implementClassEventListener(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {"
            + "  return ClassEventListener.PRIORITY_DEFAULT;"
            + "}"
        , ctClass));

    // Only EVENT_RELOADED counts; without an active application context the work is deferred
    // through markDirty to the next public call.
    CtMethod onClassEventMethod = CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {"
            + "  if (eventType != ClassEventListener.EVENT_RELOADED) return; "
            + "  Context ac = Contexts.getApplicationContext();"
            + "  if (ac == null) {"
            + "    markDirty();"
            + "    return;"
            + "  }"
            + "  __reconfigure();"
            + "}"
        , ctClass);
    ctClass.addMethod(onClassEventMethod);
  }

  private void implementComponentInitialization(CtClass ctClass) throws CannotCompileException {
    CtMethod markDirtyMethod = CtNewMethod.make(
        "public void markDirty() { "
            + "  __dirty = true;"
            + "}"
        , ctClass);
    ctClass.addMethod(markDirtyMethod);
  }

  private void patchMethods(CtClass ctClass) throws CannotCompileException {
    // Runs last, so the public methods added above are patched too, while the private
    // __reconfigure is not.
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (Modifier.isPublic(m.getModifiers()) &&
          !Modifier.isStatic(m.getModifiers())) {
        try {
          m.insertBefore(
              "if (__dirty && Contexts.getApplicationContext() != null) {"
                  + "  __reconfigure();"
                  + "}"
          );
        } catch (CannotCompileException e) {
          // A compile failure naming javassist.util.proxy.MethodHandler is logged and leaves that
          // one method unpatched; any other failure aborts processing.
          if (e.getMessage().contains("javassist.util.proxy.MethodHandler")) {
            log.info("skipping instrumenting Component#" + m.getName() + ": " + e.getMessage());
          } else {
            throw e;
          }
        }
      }
    }
  }

}
