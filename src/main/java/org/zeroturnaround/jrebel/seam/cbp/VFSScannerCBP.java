/*
 * Rewrites the target class's bytecode with Javassist as it loads, by inserting source text into
 * its methods. process imports packages so the inserted code can use short names like File, URL
 * and VFS. It then probes the class pool for the VFS class and its createNewRoot method, and
 * patches getRoot only when VFS is found. When component reloading is enabled, it also patches
 * handleItemIgnoreErrors and handleItem, whose inserted code calls SeamReloader.isReloading and
 * ScannerHelper.checkIfSafeToSkip at run time.
 */
package org.zeroturnaround.jrebel.seam.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.seam.ScannerHelper;
import org.zeroturnaround.jrebel.seam.SeamReloader;

public class VFSScannerCBP extends JavassistClassBytecodeProcessor {
  /**
   * Set once at construction; when false, only the getRoot patch can be applied.
   */
  private final boolean enableComponentReloading;

  public VFSScannerCBP(boolean enableComponentReloading) {
    this.enableComponentReloading = enableComponentReloading;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.jboss.virtual");
    cp.importPackage("org.zeroturnaround.javarebel");

    // VFS present means JBoss 5; createNewRoot is missing on JBoss 5.0
    boolean isJboss5 = false;
    boolean notJBoss50 = false;
    try {
      CtClass vfs = cp.get("org.jboss.virtual.VFS");
      isJboss5 = true;
      // Throws when the method is absent, which leaves notJBoss50 false while isJboss5 is already
      // true.
      vfs.getDeclaredMethod("createNewRoot");
      notJBoss50 = true;
    } catch (NotFoundException e) {
    }

    if(isJboss5) {
      patchGetRoot(ctClass, notJBoss50);
    }

    if(enableComponentReloading) {
      patchHandleItemIgnoreErrors(ctClass);
      patchScanning(cp, ctClass);
    }
  }

  private void patchGetRoot(CtClass ctClass, boolean notJBoss50) throws CannotCompileException, NotFoundException {
    // Saves parentDepth into an added local at entry so the after-code reads the value the method
    // started with.
    ctClass.getDeclaredMethod("getRoot").addLocalVariable("_parentDepth", CtClass.intType);
    ctClass.getDeclaredMethod("getRoot").insertBefore("_parentDepth = parentDepth;");

    // Runs only when getRoot returned null. It drops everything up to the first colon, then walks
    // up _parentDepth parent directories. For example, file:/a/b/c.jar with depth 2 gives
    // /a/b/c.jar and then /a, and /a is returned as a VFS root if it exists.
    ctClass.getDeclaredMethod("getRoot").insertAfter(
        "if ($_ == null) {"
        + "  String urlString = url.toExternalForm();"
        + "  int p = urlString.indexOf(\":\");"
        + "  String file = urlString.substring(p + 1);"
        + "  File fp = new File(file);"
        + "  int depth = _parentDepth;"
        + "  String relative = \"\";"
        + "  while (fp != null && depth > 0) {"
        + "    relative = relative.length() == 0 ? fp.getName() : fp.getName() + \"/\" + relative;"
        + "    fp = fp.getParentFile();"
        + "    --depth;"
        + "  }"
        + "  if (fp == null || !fp.exists()) {"
        + "    return null;"
        + "  }"
        + "  URL vfsurl = fp.toURI().toURL();"
        + "  return " + (notJBoss50 ? "VFS.createNewRoot(vfsurl);" : "VFS.getRoot(vfsurl);")
        + "}");
  }

  private void patchHandleItemIgnoreErrors(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // While a reload is in progress, items are returned from without being handled.
    ctClass.getDeclaredMethod("handleItemIgnoreErrors").insertBefore(
        "{"
        + "  if (" + SeamReloader.class.getName() + ".isReloading())"
        + "    return;"
        + "}");
  }

  private void patchScanning(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m;
    try {
      // If no handleItem(ModifiableResource, String) exists, the method returns without patching
      // scanning.
      m = ctClass.getDeclaredMethod("handleItem",
          cp.get(new String[] {
              "org.jboss.seam.integration.jbossas.vfs.ModifiableResource",
              String.class.getName() }));
    } catch (NotFoundException e) {
      return;
    }

    m.addLocalVariable("__skip", CtClass.booleanType);
    // __skip becomes true only for a VirtualFileModifiableResource whose file URL the helper
    // reports as safe to skip.
    m.insertBefore("{"
        + "  __skip = false;"
        + "  if ($1 instanceof org.jboss.seam.integration.jbossas.vfs.VirtualFileModifiableResource) {"
        + "    org.jboss.seam.integration.jbossas.vfs.VirtualFileModifiableResource vfsres = (org.jboss.seam.integration.jbossas.vfs.VirtualFileModifiableResource)$1;"
        + "    if (" + ScannerHelper.class.getName() + ".checkIfSafeToSkip(this, vfsres.getFile().toURL())) {"
        + "      __skip = true;"
        + "    }"
        + "  }"
        + "}");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // When skipping, each call named invoke inside handleItem yields Boolean.FALSE instead of
        // running.
        if ("invoke".equals(m.getMethodName())) {
          m.replace("{"
              + "  if (__skip) {"
              + "    $_ = Boolean.FALSE;"
              + "  }"
              + "  else {"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}");
        } else if ("handleItemIgnoreErrors".equals(m.getMethodName())) {
          // Nested handleItemIgnoreErrors calls run only when the item is not skipped.
          m.replace("{"
              + "  if (!__skip) {"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}");
        }
      }
    });
  }

}
