/*
 * Rewrites every call to a method named log inside the processed class's declared methods, except
 * those named trace, and does so only when log4j's Logger resolves in the pool. The original call
 * runs first. Then a String third argument goes to the Seam logger as info, and a non-null fourth
 * argument goes to it as error. Because the replacement refers to $3 and $4, each matching call
 * must take at least four arguments, or the replacement will not compile.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Copies messages and throwables passed to log4j's log calls into the Seam logger.
 */
public class Log4JProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {
	/**
	 * This holds source text rather than a logger, so every injected call looks up the Seam logger
	 * when it runs.
	 */
	private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Seam\")";

	public void process(ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
		if (cp.getOrNull("org.apache.log4j.Logger") == null) {
			return;
		}

		CtMethod[] methods = ctClass.getDeclaredMethods();
		
		for (int i = 0; i < methods.length; i++) {
			final CtMethod m = methods[i];
			// Methods named trace keep their log calls as they are.
			if ("trace".equals(m.getName())) continue;

			m.instrument(new ExprEditor() {
				
				public void edit(MethodCall mc) throws CannotCompileException {
					if ("log".equals(mc.getMethodName())) {
						// $_ keeps the original call's result, so the caller sees the same return
						// value before the copy to the Seam logger runs.
						mc.replace("{" + 
							"  $_ = $proceed($$);" +
							"  if ($3 != null && $3 instanceof String)" + 
							"    " + LOG + ".info((String)$3);" + 
							"  if ($4 != null) {" + 
							"    " + LOG + ".error($4);" + 
							"  }" +
						"}");
					}
				}
			});
		}
	}
	
	@Override
	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		// Whether anything is patched depends on log4j's Logger resolving, so cached output is
		// keyed on that class.
		return CachingPolicy.keyOnClasses(cp, new String[] { "org.apache.log4j.Logger" });
	}
}
