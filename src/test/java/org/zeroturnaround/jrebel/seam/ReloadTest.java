/*
 * Starts one application whose rebel.xml links an extra web folder and the application folder into
 * the war root. The tests then edit files and compile classes while the application runs, and
 * check the state string each request returns. The application is shared, so every edit made by
 * one test carries into the tests that follow.
 */
package org.zeroturnaround.jrebel.seam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.seam.test.TestHelper;

/** Changes to a running application's folder, picked up before the next request. */
class ReloadTest {
  private static TestApp app;
  /**
   * Holds the state from the second request after start;
   * changesMadeBetweenTheStartAndTheFirstRequestAreNotLost checks it.
   */
  private static String firstState;

  @BeforeAll
  static void start() throws Exception {
    // A separate temporary folder holding one page descriptor. rebel.xml lists it ahead of the
    // application folder in the web link.
    File extra = new TestApp().file("extra.page.xml", "<page view-id=\"/extra.xhtml\"/>").dir;
    app = new TestApp();
    app.java("Hello", "@org.jboss.seam.annotations.Name(\"hello\") public class Hello {}")
        .java("Plain", "public class Plain {}")
        .file("WEB-INF/classes/rebel.xml", "<application><classpath><dir name=\"" + new File(app.dir, "WEB-INF/classes")
            + "\"/></classpath><web><link target=\"/\"><dir name=\"" + extra + "\"/><dir name=\"" + app.dir + "\"/></link></web></application>")
        .file("WEB-INF/components.xml", "<components/>")
        .file("WEB-INF/pages.xml", "<pages><page view-id=\"/about.xhtml\"/></pages>")
        .file("a.page.xml", "<page view-id=\"/a.xhtml\"/>")
        .start();
    // changed before the first requests, which start the folder monitoring as they do in a server
    app.file("WEB-INF/components.xml", "<components><component name=\"plain\" class=\"demo.Plain\"/></components>")
        .file("WEB-INF/pages.xml", "<pages><page view-id=\"/home.xhtml\"/></pages>");
    app.request();
    firstState = app.request();
  }

  @Test
  void changesMadeBetweenTheStartAndTheFirstRequestAreNotLost() {
    assertTrue(firstState.contains("component plain demo.Plain\n") && firstState.contains("page /home.xhtml "), firstState);
  }

  /**
   * TestHelper counts Hello and Added once each under their class file names, so later requests'
   * scans skip class files that have not changed. Redefining Added with a new method then logs its
   * reconfiguration.
   */
  @Test
  void newNamedClassIsInstalledAndUnchangedClassesAreNotHandledAgain() throws Exception {
    assertTrue(app.request().contains("component hello demo.Hello\n"));
    app.java("Added", "@org.jboss.seam.annotations.Name(\"added\") public class Added {}");
    assertTrue(app.request().contains("component added demo.Added\n"));
    assertEquals(1, TestHelper.countsData.get("demo/Hello.class"));
    assertEquals(1, TestHelper.countsData.get("demo/Added.class"));
    // a component first installed by a reload has its servlet context too
    app.java("Added", "@org.jboss.seam.annotations.Name(\"added\") public class Added { void run() {} }");
    assertTrue(TestApp.output(() -> app.request()).contains("Reconfiguring Seam component 'added'"));
  }

  @Test
  void changedComponentsXmlIsReadAgainAndKnownComponentsAreMarkedDirty() throws Exception {
    // Adding a second component to components.xml makes the next request both install other and
    // reconfigure plain, which was already known.
    app.java("Other", "public class Other {}").file("WEB-INF/components.xml", "<components>"
        + "<component name=\"plain\" class=\"demo.Plain\"/><component name=\"other\" class=\"demo.Other\"/></components>");
    // A one-element array lets the lambda passed to output hand back the request's state.
    String[] state = new String[1];
    String log = TestApp.output(() -> state[0] = app.request());
    assertTrue(state[0].contains("component other demo.Other\n"), state[0]);
    assertTrue(log.contains("Reconfiguring Seam component 'plain'"), log);
  }

  @Test
  void changedNavigationFilesAreReloadedBeforeTheNextRequest() throws Exception {
    app.file("WEB-INF/pages.xml", "<pages><page view-id=\"/home2.xhtml\"/></pages>");
    app.file("a.page.xml", "<page view-id=\"/a2.xhtml\"/>");
    String state = app.request();
    assertTrue(state.contains("page /home2.xhtml ") && state.contains("page /a2.xhtml "), state);
    // the rebel.xml web folders stay in the war root
    assertTrue(state.contains("page /extra.xhtml "), state);
  }

  /**
   * The broken descriptor makes the request fail with the file's name in the cause. The factory
   * descriptor collection must be the same object after that failed reload and after the next
   * successful one.
   */
  @Test
  void componentReloadsPutTheFactoryDescriptorsBackEvenWhenTheScanFails() throws Exception {
    // getInitialization is private, so it is reached by reflection and given the servlet context.
    Method getInitialization = SeamReloader.class.getDeclaredMethod("getInitialization", Object.class);
    getInitialization.setAccessible(true);
    Object initialization = getInitialization.invoke(null, app.runner.servletContext);
    Field factories = initialization.getClass().getDeclaredField("factoryDescriptors");
    factories.setAccessible(true);
    Object before = factories.get(initialization);
    // a component descriptor that names a missing class fails the scan
    app.file("WEB-INF/classes/broken.component.xml", "<components><component name=\"broken\" class=\"demo.Missing\"/></components>");
    assertTrue(assertThrows(InvocationTargetException.class, () -> app.request()).getCause().getMessage().contains("broken.component.xml"));
    assertSame(before, factories.get(initialization));
    app.file("WEB-INF/classes/broken.component.xml", "<components/>");
    app.request();
    assertSame(before, factories.get(initialization));
  }
}
