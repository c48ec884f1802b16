/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.LoaderClassPath;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /** What, beside the class bytes, the processed result depends on. */
  public static class CachingPolicy {
    final String key;

    CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      StringBuilder key = new StringBuilder();
      for (String name : classNames) {
        key.append(name).append(cp.getOrNull(name) != null).append(";");
      }
      return new CachingPolicy(key.toString());
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }
  }

  private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassPool cp = new ClassPool(true);
    cp.insertClassPath(new LoaderClassPath(cl));
    String key = className + Arrays.hashCode(bytecode) + getCachingPolicy(cp, cl).key;
    return cache.computeIfAbsent(key, k -> super.process(cl, className, bytecode));
  }
}
