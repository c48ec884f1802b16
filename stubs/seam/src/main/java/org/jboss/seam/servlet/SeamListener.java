/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.servlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.init.Initialization;

/** Starts and ends the Seam application with the servlet context. */
public class SeamListener implements ServletContextListener {

  public void contextInitialized(ServletContextEvent event) {
    ServletLifecycle.beginApplication(event.getServletContext());
    new Initialization(event.getServletContext()).init();
    ServletLifecycle.endRequest();
  }

  public void contextDestroyed(ServletContextEvent event) {
    ServletLifecycle.endApplication();
  }
}
