/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.FileEventListener;

public class WeakUtil {

  /** A proxy of the interface that holds the target weakly and passes calls on while it lives. */
  public static <T> T weak(Class<T> type, T target) {
    final WeakReference<T> ref = new WeakReference<T>(target);
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
      T t = ref.get();
      if (m.getDeclaringClass() == Object.class) {
        return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "weak " + t;
      }
      if (t == null) {
        return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
      }
      try {
        return m.invoke(t, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }));
  }

  public static FileEventListener weak(FileEventListener listener) {
    return weak(FileEventListener.class, listener);
  }

  public static ClassEventListener weakCEL(ClassEventListener listener) {
    return weak(ClassEventListener.class, listener);
  }

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }
}
