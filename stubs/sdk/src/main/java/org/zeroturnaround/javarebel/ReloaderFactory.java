/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReloaderFactory {
  private static final ReloaderFactory INSTANCE = new ReloaderFactory();
  private final Map<String, List<ClassEventListener>> listeners = new HashMap<String, List<ClassEventListener>>();

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    listeners.computeIfAbsent(klass.getName(), k -> new ArrayList<ClassEventListener>()).add(listener);
  }

  /** Host side: whether anything listens to reloads of the named class. */
  public synchronized boolean isListened(String className) {
    return listeners.containsKey(className);
  }

  /** Host side: tells the listeners of the class name, highest priority first, that it was reloaded. */
  public void fireReloaded(Class<?> klass, Collection<ClassEventListener.ChangeType> changeTypes) {
    List<ClassEventListener> list;
    synchronized (this) {
      list = new ArrayList<ClassEventListener>(listeners.getOrDefault(klass.getName(), new ArrayList<ClassEventListener>()));
    }
    list.sort(Comparator.comparingInt(ClassEventListener::priority).reversed());
    for (ClassEventListener l : list) {
      l.onClassEvent(ClassEventListener.EVENT_RELOADED, klass, changeTypes);
    }
  }
}
