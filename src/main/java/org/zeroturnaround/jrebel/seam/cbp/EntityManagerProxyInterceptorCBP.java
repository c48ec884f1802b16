/*
 * Makes the interceptor's aroundInvoke call proxyPersistenceContexts on the invocation's target
 * before its original body runs, so every intercepted call passes through it first.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EntityManagerProxyInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("aroundInvoke").insertBefore(
        "proxyPersistenceContexts($1.getTarget());"
    );
  }
}
