/*
 * Patches a scanner class so its one-String handler first asks WarRootScannerHelper.accept and
 * skips the item when that returns false. handle(String) is patched when the class declares it;
 * otherwise handleItem(String) is patched, and if neither exists the NotFoundException from the
 * second lookup propagates.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.seam.WarRootScannerHelper;

public class AbstractScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod m = ctClass.getDeclaredMethod("handle", cp.get(new String[] {
          String.class.getName()
      }));
      // The inserted return false fits handle's boolean result; the handleItem branch uses a bare
      // return instead.
      m.insertBefore("if (!" + WarRootScannerHelper.class.getName() + ".accept($1))  return false;");
    } catch (NotFoundException e) {
      CtMethod m = ctClass.getDeclaredMethod("handleItem", cp.get(new String[] {
          String.class.getName()
      }));
      m.insertBefore("if (!" + WarRootScannerHelper.class.getName() + ".accept($1))  return;");
    }
  }
}
