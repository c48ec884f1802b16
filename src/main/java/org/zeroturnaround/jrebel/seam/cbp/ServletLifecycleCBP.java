/*
 * Marks the servlet context with an attribute when a Seam application ends and removes the mark
 * when one begins. Each endApplication overload with one parameter sets the attribute on that
 * parameter before the body runs. Each overload with no parameters sets it on the servletContext
 * field if that field is non-null. Overloads with other parameter counts are left unchanged.
 * beginApplication clears the attribute after its body.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Marks the servlet context when the Seam application ends and clears the mark when it begins.
 */
public class ServletLifecycleCBP extends CacheAwareJavassistClassBytecodeProcessor {
	/**
	 * Code that checks for the end of the application must read this same attribute name.
	 */
	public static final String END = "jrebel.seam.end_of_life";

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		classPool.importPackage("javax.servlet.ServletContext");

		CtMethod[] methods = ctClass.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			CtMethod m = methods[i];
			if (m.getName().equals("endApplication")) {
				if (m.getParameterTypes().length == 1) {
					// The attribute is set before the body runs, so it is already visible while
					// the application is shutting down.
					m.insertBefore("$1.setAttribute(\"" + END + "\", Boolean.TRUE);");
				}
				if (m.getParameterTypes().length == 0) {
					m.insertBefore("if (servletContext != null) { " +
							"  servletContext.setAttribute(\"" + END + "\", Boolean.TRUE);" +
							"}");
				}
			}
		}

		// Under the servlet API, setting an attribute to null removes it, so a restarted
		// application starts without the mark.
		ctClass.getDeclaredMethod("beginApplication").insertAfter("$1.setAttribute(\"" + END + "\", null);");
	}
}
