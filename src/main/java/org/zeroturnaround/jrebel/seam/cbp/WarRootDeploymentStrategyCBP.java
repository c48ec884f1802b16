/*
 * Rewrites a class when it loads, using Javassist. Each constructor that calls a superclass
 * constructor gets code appended that sets warRoot to the current servlet context's JRebel source
 * directories, plus the context's real root path when that is an existing directory. If the class
 * declares excludedDirectories, that field gets WEB-INF/classes, WEB-INF/lib and WEB-INF/dev under
 * each of those directories. The scan method is wrapped in start and end calls on
 * WarRootScannerHelper.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.seam.ServletContextHolder;
import org.zeroturnaround.jrebel.seam.WarRootScannerHelper;

/**
 * <p/>
 * Patches WarRootDeploymentStrategy.
 * <p/>
 * The war root is replaced with the JRebel source directories plus the original context root directory,
 * if it exists.
 */
public class WarRootDeploymentStrategyCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source name File, RebelServletContext, RebelSource and
    // ServletIntegrationFactory without package prefixes.
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");

    boolean hasExcludedField = false;

    try {
      // The lookup decides whether the injected code may assign excludedDirectories, since source
      // that names a missing field would fail to compile.
      ctClass.getDeclaredField("excludedDirectories");
      hasExcludedField = true;
    } catch (NotFoundException e) {
      // ignore
    }

    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (CtConstructor c : ctors) {
      // Constructors that delegate to this(...) are skipped, so the appended code runs once per
      // object.
      if (c.callsSuper()) {
        // Example: two sources and an existing root give three warRoot entries and nine excluded
        // directories; null sources leave both fields as set.
        c.insertAfter(
          "RebelServletContext sc = (RebelServletContext) " + ServletContextHolder.class.getName() + ".get();" +
          "RebelSource[] sources = ServletIntegrationFactory.getInstance().getRebelSources(sc);" +
          "if (sources != null) {" +
          "  String origRoot = ServletIntegrationFactory.getInstance().getTransparentRealPath(sc, \"/\");" +
          /* only use the original root if it is an existing directory */
          "  if (origRoot != null && (!new File(origRoot).exists() || !new File(origRoot).isDirectory()))" +
          "    origRoot = null;" +
          "  int numFiles = origRoot == null ? sources.length : sources.length + 1;" +
          "  File[] files = new File[numFiles];" +
          "  for (int i = 0; i < sources.length; i++) {" +
          "    RebelSource rs = sources[i];" +
          "    File f = rs.getDir();" +
          "    files[i] = f;" +
          "  }" +
          "  if (origRoot != null)" +
          "    files[sources.length] = new File(origRoot);" +
          "  this.warRoot = files;" +
          (!hasExcludedField ? "" : 
          "  this.excludedDirectories = new File[files.length*3];" +
          "  for (int i = 0; i < files.length; i++) {" +
          "    this.excludedDirectories[i*3] = new File(files[i], \"WEB-INF/classes\");" +
          "    this.excludedDirectories[i*3 + 1] = new File(files[i], \"WEB-INF/lib\");" +
          "    this.excludedDirectories[i*3 + 2] = new File(files[i], \"WEB-INF/dev\");" +
          "  }") +
          "}");
      }
    }

    // getDeclaredMethod throws NotFoundException if the class declares no scan method.
    CtMethod scan = ctClass.getDeclaredMethod("scan");
    scan.insertBefore(WarRootScannerHelper.class.getName() + ".startScan();");
    // Without asFinally, endScan runs only when scan returns normally, not when it throws.
    scan.insertAfter(WarRootScannerHelper.class.getName() + ".endScan();");
  }
}
