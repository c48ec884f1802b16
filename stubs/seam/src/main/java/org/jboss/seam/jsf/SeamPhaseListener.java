/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.jsf;

import javax.faces.context.FacesContext;

import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.log.Log4JProvider;
import org.jboss.seam.log.LogProvider;

/** Begins the request's contexts before the view is restored. */
public class SeamPhaseListener {
  private static final LogProvider log = new Log4JProvider(SeamPhaseListener.class.getName());
  private static boolean exists = false;

  public SeamPhaseListener() {
    super();
    if (exists) {
      log.warn("There should only be one Seam phase listener per application");
    }
    exists = true;
  }

  public void beforeRestoreView(FacesContext facesContext) {
    ServletLifecycle.beginRequest();
  }
}
