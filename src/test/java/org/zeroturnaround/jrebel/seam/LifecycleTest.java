/*
 * Tests the Seam classes as the plug-in's processors rewrite them, inside one application that
 * starts once for the whole class. A second copy of the application is used only by the shutdown
 * test. The runner's loader defines the Seam and demo classes itself, apart from the test's class
 * loader, so each test reaches them by loading through that loader and calling by reflection. All
 * tests share the one started application. Reload events fired by one test therefore stay in
 * effect for the tests that run after it.
 */
package org.zeroturnaround.jrebel.seam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.interceptor.InvocationContext;
import javax.servlet.ServletContext;

import org.jboss.virtual.VirtualFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.seam.cbp.ServletLifecycleCBP;
import org.zeroturnaround.jrebel.seam.test.TestHelper;

/** The patched Seam classes of a started application, called as Seam and the agent call them. */
class LifecycleTest {
  private static TestApp app;
  /**
   * Holds everything printed while the application started; seamListenerReportsTheSeamVersion
   * reads it.
   */
  private static String startLog;

  @BeforeAll
  static void start() throws Exception {
    // components.xml names a pageflow file, and a page descriptor is placed under WEB-INF/classes.
    // The pageflow and page descriptor tests depend on these two files.
    app = helloApp()
        .file("WEB-INF/components.xml", "<components><pageflow file=\"/flow.jpdl.xml\"/></components>")
        .file("flow.jpdl.xml", "<pageflow-definition name=\"checkout\"/>")
        .file("WEB-INF/classes/a.page.xml", "<page view-id=\"/a.xhtml\"/>");
    startLog = TestApp.output(() -> app.start());
  }

  /**
   * Compiles two classes. Audit has no Seam name. Hello is named hello, lists Audit as its
   * interceptor and has one injected Runnable field, which the interceptor and persistence tests
   * inspect.
   */
  private static TestApp helloApp() throws Exception {
    return new TestApp().java("Audit", "public class Audit {}").java("Hello", "@org.jboss.seam.annotations.Name(\"hello\")"
        + " @javax.interceptor.Interceptors(Audit.class) public class Hello { @org.jboss.seam.annotations.In public Runnable task; }");
  }

  /**
   * Invokes the first public method with this name and argument count in the order getMethods
   * lists them, so overloads of equal arity are not told apart. Throws NoSuchMethodException when
   * no method matches.
   */
  private static Object call(Object target, String name, Object... args) throws Exception {
    for (Method m : target.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Fires a reload event of the given kind for demo.Hello without changing its bytes, the way the
   * agent reports a class change.
   */
  private static void reloaded(TestApp app, ChangeType type) throws Exception {
    ReloaderFactory.getInstance().fireReloaded(app.runner.loader.loadClass("demo.Hello"), Set.of(type));
  }

  @Test
  void componentReconfiguresAfterItsClassIsReloadedOnceAContextIsActive() throws Exception {
    // outside a request there is no application context, so the component only marks itself dirty
    assertFalse(TestApp.output(() -> { reloaded(app, ChangeType.STRUCTURE); return null; }).contains("Reconfiguring Seam component"));
    // The reconfiguration that the event deferred is logged during this request, naming both the
    // component and its class.
    assertTrue(TestApp.output(() -> app.request()).contains("Reconfiguring Seam component 'hello' [demo.Hello]"));
  }

  @Test
  void applicationEndIsMarkedAndStopsReconfiguringUntilItBeginsAgain() throws Exception {
    // A separate application is used so that stopping it leaves the shared one running.
    TestApp ended = helloApp().start();
    Object component = ended.attribute("hello.component");
    ended.runner.stop();
    assertEquals(Boolean.TRUE, ended.attribute(ServletLifecycleCBP.END));

    reloaded(ended, ChangeType.STRUCTURE);
    Class<?> lifecycle = ended.runner.loader.loadClass("org.jboss.seam.contexts.ServletLifecycle");
    // beginRequest is called directly so that a context is active when getName runs on the
    // component held from before the stop.
    lifecycle.getMethod("beginRequest").invoke(null);
    assertTrue(TestApp.output(() -> call(component, "getName")).contains("Prevented reconfiguring Seam component 'hello'"));

    // beginApplication on the same servlet context removes the END marker again.
    lifecycle.getMethod("beginApplication", ServletContext.class).invoke(null, ended.runner.servletContext);
    assertNull(ended.attribute(ServletLifecycleCBP.END));
  }

  @Test
  void userInterceptorsAreRebuiltOnStructuralReloadsOnly() throws Exception {
    // The first root interceptor's userInterceptors list is compared by identity. An ONLY_BODY
    // event keeps the same list. A STRUCTURE event replaces it with a new list whose first entry
    // is again a demo.Audit instance.
    Object root = ((List<?>) call(app.attribute("hello.component"), "getInterceptors")).get(0);
    Field field = root.getClass().getDeclaredField("userInterceptors");
    field.setAccessible(true);
    Object before = field.get(root);
    reloaded(app, ChangeType.ONLY_BODY);
    assertSame(before, field.get(root));
    reloaded(app, ChangeType.STRUCTURE);
    assertNotSame(before, field.get(root));
    assertEquals("demo.Audit", ((List<?>) field.get(root)).get(0).getClass().getName());
  }

  @Test
  void persistenceContextsAreProxiedBeforeTheInvocationProceeds() throws Exception {
    Object bean = app.runner.loader.loadClass("demo.Hello").getConstructor().newInstance();
    Field task = bean.getClass().getField("task");
    task.set(bean, (Runnable) () -> { });
    // The InvocationContext proxy returns the bean from getTarget. Every other call, including
    // proceed, returns whether the task field now holds a java.lang.reflect proxy. A TRUE result
    // from aroundInvoke therefore shows the field was wrapped before the invocation went on.
    InvocationContext invocation = (InvocationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { InvocationContext.class },
        (proxy, m, args) -> m.getName().equals("getTarget") ? bean : Proxy.isProxyClass(task.get(bean).getClass()));
    Object interceptor = app.runner.loader.loadClass("org.jboss.seam.persistence.EntityManagerProxyInterceptor").getConstructor().newInstance();
    assertEquals(Boolean.TRUE, call(interceptor, "aroundInvoke", invocation));
  }

  @Test
  void annotatedComponentsAreAnUnmodifiableCopy() throws Exception {
    Object strategy = app.runner.loader.loadClass("org.jboss.seam.deployment.StandardDeploymentStrategy")
        .getConstructor(ClassLoader.class, ServletContext.class).newInstance(app.runner.loader, app.runner.servletContext);
    // scan fills the component set. Only demo.Hello belongs in it, because Audit carries no Name
    // annotation, and the returned set rejects clear().
    call(strategy, "scan");
    Set<?> components = (Set<?>) call(strategy, "getAnnotatedComponents");
    assertEquals(Set.of(app.runner.loader.loadClass("demo.Hello")), components);
    assertThrows(UnsupportedOperationException.class, () -> components.clear());
  }

  @Test
  void hotDeployFilterIsDisabled() throws Exception {
    // A filter that was just constructed, with no configuration, already reports itself disabled.
    assertEquals(Boolean.TRUE, call(app.runner.loader.loadClass("org.jboss.seam.web.HotDeployFilter").getConstructor().newInstance(), "isDisabled"));
  }

  @Test
  void changedPageflowIsParsedAgainOnLookupAfterTheInterval() throws Exception {
    // Gets the jBPM component from the servlet context attribute under which Seam stores it.
    Object jbpm = app.attribute("org.jboss.seam.bpm.jbpm");
    // changed before any lookup has polled the file
    app.file("flow.jpdl.xml", "<pageflow-definition name=\"order\"/>");
    Thread.sleep(SeamPlugin.RELOAD_INTERVAL + 100);
    // The first lookup after the interval finds the renamed definition.
    assertNotNull(call(jbpm, "getPageflowProcessDefinition", "order"));
    app.file("flow.jpdl.xml", "<pageflow-definition name=\"checkout2\"/>");
    // A change made right after a lookup is not seen until another interval has passed.
    assertNull(call(jbpm, "getPageflowProcessDefinition", "checkout2"));
    Thread.sleep(SeamPlugin.RELOAD_INTERVAL + 100);
    assertNotNull(call(jbpm, "getPageflowProcessDefinition", "checkout2"));
  }

  @Test
  void pageDescriptorsAreNotLookedUpAndTestHacksCountDescriptors() throws Exception {
    String page = "a.page.xml";
    java.lang.reflect.Constructor<?> descriptor = app.runner.loader.loadClass("org.jboss.seam.deployment.FileDescriptor")
        .getConstructor(String.class, ClassLoader.class);
    // A descriptor for a page file yields a null URL, while a descriptor for a class file still
    // resolves one.
    assertNull(call(descriptor.newInstance(page, app.runner.loader), "getUrl"));
    assertNotNull(call(descriptor.newInstance("demo/Hello.class", app.runner.loader), "getUrl"));
    descriptor.newInstance(page, app.runner.loader);
    // TestHelper counts descriptor constructions by name, and this test expects a.page.xml at 2.
    assertEquals(2, TestHelper.countsData.get(page));
  }

  @Test
  void seamListenerReportsTheSeamVersion() {
    assertTrue(startLog.contains("framework seam version 2.2"), startLog);
  }

  @Test
  void vfsRootFallsBackToTheParentFolder() throws Exception {
    Method getRoot = app.runner.loader.loadClass("org.jboss.seam.integration.jbossas.vfs.VFSScanner").getDeclaredMethod("getRoot", URL.class, int.class);
    getRoot.setAccessible(true);
    // Passes a class file URL with depth 2. Going up from demo/Hello.class gives demo, then
    // WEB-INF/classes, which is the expected root.
    VirtualFile root = (VirtualFile) getRoot.invoke(null, new File(app.dir, "WEB-INF/classes/demo/Hello.class").toURI().toURL(), 2);
    assertEquals(new File(app.dir, "WEB-INF/classes").toURI().getPath(), root.toURI().getPath());
  }
}
