/*
 * Turns the processed interceptor class into a ClassEventListener. At the end of init, it
 * registers itself for reload events of its component's bean class. When a structural reload
 * arrives, it rebuilds its userInterceptors. The interface is added first and both of its methods
 * are then added. The injected code uses members of the patched class, such as getComponent,
 * componentName, type and userInterceptors, so those must exist there.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Patches Seam's RootInterceptor to implement ClassEventListener, so that the
 * user interceptors of a component are recreated when its bean class is reloaded.
 */
public class RootInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {
	/**
	 * This holds source text; the injected code looks up the Seam logger each time it logs.
	 */
	private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Seam\")";

	public void process(ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
		// These imports cover Collection, ReloaderFactory and WeakUtil in the injected source.
		cp.importPackage("java.lang.ref");
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

		registerClassReloadListener(ctClass);
		implementClassEventListener(ctClass);
	}
	
	private void registerClassReloadListener(CtClass ctClass) throws CannotCompileException, NotFoundException {
		CtMethod m = ctClass.getDeclaredMethod("init");
		// The code is appended to init, so registration uses the bean class returned by
		// getComponent() after init has run. $0 is passed through WeakUtil.weakCEL rather than
		// registered directly.
		m.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(getComponent().getBeanClass(), WeakUtil.weakCEL($0));");
	}
	
	private void implementClassEventListener(CtClass ctClass) throws CannotCompileException {
		// The priority is fixed at ten below ClassEventListener.PRIORITY_DEFAULT.
		ctClass.addMethod(CtNewMethod.make("public int priority() {" + 
				"  return ClassEventListener.PRIORITY_DEFAULT - 10;" + 
				"}", ctClass));

		// The method ignores any event other than EVENT_RELOADED, and any reload whose change
		// types include ONLY_BODY. The remaining reloads rebuild the interceptors for the stored
		// type and replace userInterceptors. The clazz argument is not consulted.
		CtMethod onClassEventMethod = CtNewMethod.make(
			"public void onClassEvent(int eventType, Class clazz, Collection changeTypes) {" + 
			"  if (eventType != ClassEventListener.EVENT_RELOADED) return; " +
	        "  if (changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) return; " +
			LOG + ".info(\"Reconfiguring Seam interceptors for '\" + componentName + \"' [\" + getComponent().getBeanClass().getName() +\"]\");" + 
			"  this.userInterceptors = getComponent().createUserInterceptors(this.type);" +
			"}", ctClass);

		ctClass.addMethod(onClassEventMethod);
	}
}
