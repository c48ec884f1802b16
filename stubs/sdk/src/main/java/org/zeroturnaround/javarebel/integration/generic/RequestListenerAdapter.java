/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class RequestListenerAdapter implements RequestListener {
  /** This listener, held weakly, for registering. */
  protected final RequestListener weak = WeakUtil.weak(RequestListener.class, this);

  public void beforeRequest() {
  }
}
