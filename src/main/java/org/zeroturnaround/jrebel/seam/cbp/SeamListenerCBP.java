/*
 * After contextInitialized returns normally, passes the runtime class of the listener instance to
 * SeamVersionDetector.detectVersion.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.seam.SeamVersionDetector;

public class SeamListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {
	
	public void process(ClassPool cp, final ClassLoader cl, final CtClass ctClass)
			throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		
		CtMethod method = ctClass.getDeclaredMethod("contextInitialized");
		// this.getClass() gives the actual runtime class, which may be a subclass of the
		// patched class.
		method.insertAfter("{" + SeamVersionDetector.class.getName() + ".detectVersion(this.getClass());}");
	}

}
