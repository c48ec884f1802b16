/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RequestIntegrationFactory {
  private static final RequestIntegrationFactory INSTANCE = new RequestIntegrationFactory();
  private final Map<Object, List<RequestListener>> listeners = new WeakHashMap<Object, List<RequestListener>>();

  public static RequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void addRequestListener(RebelServletContext context, RequestListener listener) {
    listeners.computeIfAbsent(context, k -> new ArrayList<RequestListener>()).add(listener);
  }

  /** Host side: called before each request to the context. */
  public void beforeRequest(Object context) {
    List<RequestListener> list;
    synchronized (this) {
      list = new ArrayList<RequestListener>(listeners.getOrDefault(context, new ArrayList<RequestListener>()));
    }
    for (RequestListener l : list) {
      l.beforeRequest();
    }
  }
}
