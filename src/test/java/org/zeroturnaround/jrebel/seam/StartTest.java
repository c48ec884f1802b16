/*
 * Starts an application whose rebel.xml links a web folder to the war root. JRebel trace logging
 * is switched on through a system property for the start only.
 */
package org.zeroturnaround.jrebel.seam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An application with rebel.xml web folders, started at trace level. */
class StartTest {
  private static TestApp app;
  private static String startLog;
  private static File web;

  @BeforeAll
  static void start() throws Exception {
    // The web folder has its own a.page.xml, which clashes by name with the one in the application
    // folder.
    web = new File(new TestApp().file("a.page.xml", "<page view-id=\"/web.xhtml\"/>").dir.getPath());
    app = new TestApp()
        .java("Hello", "@org.jboss.seam.annotations.Name(\"hello\") public class Hello {}")
        .file("WEB-INF/classes/rebel.xml", "<application><web><link target=\"/\"><dir name=\"" + web + "\"/></link></web></application>")
        .file("a.page.xml", "<page view-id=\"/root.xhtml\"/>")
        .file("b.page.xml", "<page view-id=\"/b.xhtml\"/>");
    // Cleared in finally so that only the start runs at trace level.
    System.setProperty("rebel.log.trace", "true");
    try {
      startLog = TestApp.output(() -> app.start());
    } finally {
      System.clearProperty("rebel.log.trace");
    }
  }

  @Test
  void warRootHoldsTheWebFoldersAndTheOriginalRootAndANameInBothIsHandledOnce() throws Exception {
    // the strategy is made while the servlet context is held, as Initialization.init makes it
    ServletContextHolder.set(app.runner.servletContext);
    Object strategy = app.runner.loader.loadClass("org.jboss.seam.deployment.WarRootDeploymentStrategy")
        .getConstructor(ClassLoader.class, File.class, ServletContext.class, File[].class)
        .newInstance(app.runner.loader, app.dir, app.runner.servletContext, new File[0]);
    // Cleared again so that the scan and later tests do not see a held context.
    ServletContextHolder.set(null);
    strategy.getClass().getMethod("scan").invoke(strategy);
    Set<String> paths = new HashSet<String>();
    for (Object descriptor : (Set<?>) strategy.getClass().getMethod("getDotPageDotXmlFileNames").invoke(strategy)) {
      // add returning false would mean the same file was reported twice.
      assertTrue(paths.add(((URL) descriptor.getClass().getMethod("getUrl").invoke(descriptor)).getPath()));
    }
    // Of the two a.page.xml files, only the web folder's copy appears, and b.page.xml comes from
    // the application folder. The web folder is therefore scanned first, and the root's copy is
    // skipped by name.
    assertEquals(Set.of(new File(web, "a.page.xml").getPath(), new File(app.dir, "b.page.xml").getPath()), paths);
  }

  @Test
  void atTraceSeamsLog4jMessagesReachTheSeamLogger() {
    // The start log at trace level carries Seam's component descriptor message under the
    // JRebel-Seam prefix.
    assertTrue(startLog.contains("JRebel-Seam: Component descriptor hello [demo.Hello]"), startLog);
  }
}
