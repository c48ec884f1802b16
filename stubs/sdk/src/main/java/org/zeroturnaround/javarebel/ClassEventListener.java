/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

import java.util.Collection;

public interface ClassEventListener {
  int PRIORITY_DEFAULT = 0;
  int EVENT_RELOADED = 1;

  enum ChangeType { ONLY_BODY, STRUCTURE }

  int priority();

  default void onClassEvent(int eventType, Class<?> klass) {
  }

  default void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) {
    onClassEvent(eventType, klass);
  }
}
