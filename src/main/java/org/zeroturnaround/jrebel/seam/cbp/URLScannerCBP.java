/*
 * Changes a URL scanner class in two ways. First, handleArchiveByFile returns at once whenever
 * SeamReloader.isReloading() is true. Second, inside handleDirectory (the three-argument overload
 * if present, otherwise the two-argument one), a local __file records the target of the most
 * recent isDirectory call. Calls to handle and handleItem are then run only when
 * ScannerHelper.checkIfSafeToSkip(this, __file) is false. If isDirectory has not been called yet
 * in an invocation, __file is still null when it is passed.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import java.io.File;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.seam.ScannerHelper;
import org.zeroturnaround.jrebel.seam.SeamReloader;

/**
 * Skips archive handling while Seam is reloading and lets ScannerHelper decide
 * which directory entries can be skipped.
 */
public class URLScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {
	private static final Logger log = LoggerFactory.getLogger("Seam");

	public void process(ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
		// The early return skips the whole original body while a reload is in progress.
		ctClass.getDeclaredMethod("handleArchiveByFile").insertBefore("{" + 
			"  if (" + SeamReloader.class.getName() + ".isReloading())" +
			"    return;" + 
		"}");

		CtMethod m = null;
		// Three-argument variant
		try {
			m = ctClass.getDeclaredMethod("handleDirectory", cp.get(new String[] {File.class.getName(), String.class.getName(), File[].class.getName() }));
		} catch (NotFoundException e) {
			// fall back to the two-argument variant below
		}
		// Two-argument variant
		if (m == null) {
			try {
				m = ctClass.getDeclaredMethod("handleDirectory", cp.get(new String[] {File.class.getName(), String.class.getName() }));
			} catch (NotFoundException e) {
				// no suitable method, logged below
			}
		}
		if (m != null) {
			// The new local is declared without a value. The inserted assignment gives it null at
			// the start of every invocation, so no value carries over between calls.
			m.addLocalVariable("__file", cp.get(File.class.getName()));
			m.insertBefore("__file = null;");
			m.instrument(new ExprEditor() {

				public void edit(MethodCall m) throws CannotCompileException {
					if ("isDirectory".equals(m.getMethodName())) {
						// $0 is the File that isDirectory is called on. Each call overwrites
						// __file, so the most recent one wins.
						m.replace("{" +
							"  __file = $0;" +
							"  $_ = $proceed($$);" +
						"}");
					} else
					if ("handle".equals(m.getMethodName())) {
						// A skipped handle call produces false, as if the item had not been
						// handled, and the real handle does not run.
						m.replace("{" +
							"  if (" + ScannerHelper.class.getName() + ".checkIfSafeToSkip(this, __file)) {" +
							"    $_ = false;" +
							"  } else {" + 
							"    $_ = $proceed($$);" +
							"  }" +
						"}");
					} else
					if ("handleItem".equals(m.getMethodName())) {
						// Here the call runs only when checkIfSafeToSkip returns false; otherwise
						// it is omitted.
						m.replace("{" +
							"  if (!" + ScannerHelper.class.getName() + ".checkIfSafeToSkip(this, __file)) {" + 
							"    $_ = $proceed($$);" +
							"  }" +
						"}");
					}
				}
			});
		} else {
			// If neither handleDirectory overload exists, only the archive patch above is applied.
			log.debug("Skipped patching URLScanner, no suitable method found.");
		}
	}
}
