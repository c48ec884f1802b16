/*
 * Changes descriptor construction in two ways. Inside the (String, ClassLoader) constructor,
 * ClassLoader.getResource calls yield null for names ending in .page.xml. In test mode, every
 * constructor first hands its first argument to TestHelper.addComponent. A class without that
 * two-argument constructor gets only the test hook.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.seam.test.TestHelper;

public class FileDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  final boolean isTest;

  public FileDescriptorCBP(boolean isTest) {
    this.isTest = isTest;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtConstructor c = ctClass.getDeclaredConstructor(cp.get(new String[]{
          String.class.getName(),
          ClassLoader.class.getName()
      }));
      patchConstructor(c);
    } catch (NotFoundException e) {
    }
    // Each declared constructor must take at least one parameter here, since $1 does not compile
    // otherwise.
    if (isTest) {
      CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      for (CtConstructor ctConstructor : constructors) {
        ctConstructor.insertBefore(TestHelper.class.getName() + ".addComponent($1);");
      }
    }
  }

  private void patchConstructor(CtConstructor c) throws CannotCompileException {
    c.instrument(new ExprEditor() {
      public void edit(MethodCall mc) {
        if (mc.getClassName().equals("java.lang.ClassLoader") && mc.getMethodName().equals("getResource")) {
          // if the replacement fails, the call is left as it is
          try {
            // The test reads name rather than $1. For a name such as "x.page.xml" the result is
            // null; for "components.xml" the original getResource call is made on the same loader
            // with the same argument.
            mc.replace("{"
                + "  if (name.endsWith(\".page.xml\")) {"
                + "    $_ = null;"
                + "  } else {"
                + "    $_ = $0.getResource($1);"
                + "  }"
                + "}");
          } catch (CannotCompileException e) {
          }
        }
      }
    });
  }
}
