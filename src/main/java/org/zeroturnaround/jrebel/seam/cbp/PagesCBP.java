/*
 * Appends code to the end of Seam's Pages.initialize that collects configuration file URLs and
 * passes them, along with the resources field and the servlet context, to
 * SeamReloader.registerConfigurationFiles. The form of the patch depends on what is found. If
 * there is an initialize(Set) and FileDescriptor resolves, the set's descriptors supply URLs. If
 * there is an initialize(Set) without FileDescriptor, the set's filenames are resolved against the
 * servlet context. If only a no-argument initialize exists, no URL list is passed. If neither
 * method exists, an error is logged and the class is unchanged.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.seam.SeamReloader;

public class PagesCBP extends CacheAwareJavassistClassBytecodeProcessor {
	
	public void process(ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
		// These imports let the injected source write List, ArrayList and FileDescriptor without
		// package names.
		cp.importPackage("java.util");
		cp.importPackage("org.jboss.seam.deployment");
		try {
			// If Set itself cannot be found, this also throws NotFoundException, and the
			// no-argument fallback is tried.
			CtClass[] paramTypes = new CtClass[] { cp.get("java.util.Set") };

			CtMethod m = ctClass.getDeclaredMethod("initialize", paramTypes);
			if (isFileDescriptorAvailable(cp)) {
				patchInitializeSeam21(m);
			} else {
				patchInitializeSeam210SP1(m);
			}
		} catch (NotFoundException e) {
			try {
				CtMethod m = ctClass.getDeclaredMethod("initialize");
				patchInitializeSeam20(m);
			} catch (NotFoundException ex2) {
				LoggerFactory.getLogger("Seam").error("is it new version?", ex2);
			}
		}
	}

	/**
	 * The presence of this class decides whether the Set holds FileDescriptor objects or plain
	 * String filenames.
	 */
	private static boolean isFileDescriptorAvailable(ClassPool cp) {
		return cp.getOrNull("org.jboss.seam.deployment.FileDescriptor") != null;
	}

	private void patchInitializeSeam21(CtMethod m) throws CannotCompileException {
		m.insertAfter("javax.servlet.ServletContext servletContext = org.jboss.seam.contexts.ServletLifecycle.getServletContext();" + 
			"List urls = new ArrayList();" + 
			"Object[] descriptors = $1.toArray();" + 
			"for (int i = 0; i < descriptors.length; i++) {" + 
			"   FileDescriptor descriptor = (FileDescriptor) descriptors[i];" + 
			"   urls.add(descriptor.getUrl());" + 
			"} " + 
			
			SeamReloader.class.getName() + ".registerConfigurationFiles(resources, urls, servletContext); ");
	}
	
	/**
	 * A "/" is prefixed to each name, so "WEB-INF/pages.xml" is looked up as "/WEB-INF/pages.xml".
	 * ServletContext.getResource returns null for a missing path, and that null is still added to
	 * the list.
	 */
	private void patchInitializeSeam210SP1(CtMethod m) throws CannotCompileException {
		m.insertAfter("javax.servlet.ServletContext servletContext = org.jboss.seam.contexts.ServletLifecycle.getServletContext();" + 
			"List urls = new ArrayList();" + 
			"Object[] filenames = $1.toArray();" + 
			"for (int i = 0; i < filenames.length; i++) {" + 
			"   String filename = (String) filenames[i];" + 
			"   urls.add(servletContext.getResource(\"/\" + filename));" + 
			"} " + 
			
			SeamReloader.class.getName() + ".registerConfigurationFiles(resources, urls, servletContext); ");
	}
	
	private void patchInitializeSeam20(CtMethod m) throws CannotCompileException {
		m.insertAfter("javax.servlet.ServletContext servletContext = org.jboss.seam.contexts.ServletLifecycle.getServletContext();" +  
			SeamReloader.class.getName() + ".registerConfigurationFiles(resources, servletContext); ");
	}

	@Override
	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		// The Seam 2.1 variants differ only in whether FileDescriptor resolves, so that flag is
		// the cache key.
		return CachingPolicy.keyOnFlags(isFileDescriptorAvailable(cp));
	}
}
