/*
 * Gives the processed class a public isDisabled() that always returns true.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HotDeployFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // addMethod cannot replace a method declared in this same class, so the class must not already
    // declare isDisabled(); an inherited one is overridden.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean isDisabled() {"
            + "  return true;"
            + "}", ctClass
    ));
  }
}
