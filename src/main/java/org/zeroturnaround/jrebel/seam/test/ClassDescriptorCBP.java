/*
 * Rewrites a loaded class with Javassist so that its constructor taking a String, a ClassLoader
 * and a ServletContext first hands the String to TestHelper.addComponent; other classes stay
 * unchanged.
 */
package org.zeroturnaround.jrebel.seam.test;

import javax.servlet.ServletContext;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassDescriptorCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        try {
            // Parameter types must be listed in the constructor's exact order, or the lookup
            // throws NotFoundException.
            CtClass[] params = cp.get(new String[] { String.class.getName(),
                                                     ClassLoader.class.getName(),
                                                     ServletContext.class.getName() });
            CtConstructor c = ctClass.getDeclaredConstructor(params);
            patchConstructor(c);
        } catch (NotFoundException e) {
            // ignore, not our constructor :)
        }
    }
    
    private void patchConstructor(CtConstructor c) throws CannotCompileException {
        // $1 is the first constructor argument, the String; the call runs after the super or this
        // call, before the remaining body.
        c.insertBefore(TestHelper.class.getName() + ".addComponent($1);");
    }
}
