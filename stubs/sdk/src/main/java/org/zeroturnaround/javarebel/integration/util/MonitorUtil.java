/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MonitorUtil {
  /** Host side: the keys that the host has marked active. */
  public static final Set<String> ACTIVE = ConcurrentHashMap.newKeySet();

  public static boolean isActive(String key) {
    return ACTIVE.contains(key);
  }
}
