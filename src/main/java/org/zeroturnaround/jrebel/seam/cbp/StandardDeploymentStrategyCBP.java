/*
 * Changes the processed class's getAnnotatedComponents so that a non-null result is copied into a
 * new HashSet and wrapped as unmodifiable before it is returned. If the method is missing, the
 * class is left unchanged and only a debug message is logged.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes getAnnotatedComponents return an unmodifiable copy of the components set.
 */
public class StandardDeploymentStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor {
	private static final Logger log = LoggerFactory.getLogger("Seam");

	public void process(ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
		cp.importPackage("java.util");

		String methodName = "getAnnotatedComponents";
		
		try {
			CtMethod method = ctClass.getDeclaredMethod(methodName);
			// Callers get a snapshot, so later changes to the original set do not show through it,
			// and changing the copy throws. For example, a set of three components becomes an
			// unmodifiable set of the same three. A null result stays null.
			method.insertAfter("if ($_ != null) {" + 
				"  $_ = Collections.unmodifiableSet(new HashSet($_));" + 
			"}");
		} catch (NotFoundException e) {
			// A missing method is not treated as an error and is only logged at debug level.
			log.debug("Method '" + methodName + "' not found: " + e.getMessage());
		}
	}
	
}
