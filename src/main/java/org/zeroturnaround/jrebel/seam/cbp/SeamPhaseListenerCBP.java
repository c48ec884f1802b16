/*
 * Applies two patches to Seam's phase listener. At the end of beforeRestoreView,
 * SeamReloader.reload receives the object from the event's external context getContext(). In each
 * constructor that calls a super constructor, every call to a method named warn is skipped while
 * the monitor under MONITOR_KEY is active. The two patches are independent of each other.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.seam.SeamReloader;

/**
 * Lets SeamReloader check for changes before the restore view phase.
 */
public class SeamPhaseListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {
	/**
	 * The string must match the key under which MonitorUtil is activated elsewhere, or warnings
	 * are never suppressed.
	 */
	private static final String MONITOR_KEY = "FacesConfigReloader.reload";

	public void process(ClassPool cp, final ClassLoader cl, final CtClass ctClass)
			throws Exception {
		// This import lets the injected guard refer to MonitorUtil without its package.
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		patchBeforeRestoreView(ctClass);
		patchConstructor(ctClass);
	}

	private void patchConstructor(CtClass ctClass) throws CannotCompileException {
		CtConstructor[] constructors = ctClass.getDeclaredConstructors();
		
		// The constructor's warnings are suppressed while FacesConfigReloader
		// signals that reloading is in progress.
		
		for (int i = 0; i < constructors.length; i++) {
			CtConstructor c = constructors[i];
			// Constructors that delegate to this(...) rather than super(...) are not instrumented,
			// so warn calls in them still run.
			if (c.callsSuper()) {
				c.instrument(new ExprEditor() {
					
					@Override
					public void edit(MethodCall m) throws CannotCompileException {
						if (m.getMethodName().equals("warn")) {
							// Any call named warn matches, whatever its target type. When the
							// monitor is active, the call does not run.
							m.replace("if (!MonitorUtil.isActive(\"" + MONITOR_KEY + "\")) {" + 
								"  $_ = $proceed($$);" + 
							"}");
						}
					}

				});
			}
		}
	}

	private void patchBeforeRestoreView(CtClass ctClass)
			throws NotFoundException, CannotCompileException {
		CtMethod m = ctClass.getDeclaredMethod("beforeRestoreView");
		// The code is appended, so reload runs after the original body and only when that body
		// returns normally. $1 is the method's first parameter.
		m.insertAfter(SeamReloader.class.getName() + ".reload($1.getExternalContext().getContext());");
	}
}
