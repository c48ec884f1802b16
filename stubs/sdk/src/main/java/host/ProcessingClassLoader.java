/*
 * Stand-in for the agent's class loading (the plug-in host, not rebuilt here): loads Seam, jBPM and
 * the application's classes itself, child first, and runs the processors recorded for them.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;

public class ProcessingClassLoader extends URLClassLoader {
  /** The bytes each application class was loaded from, as the class reloading compares them. */
  final Map<String, byte[]> appBytes = new ConcurrentHashMap<String, byte[]>();

  public ProcessingClassLoader(File classesDir, ClassLoader parent) throws MalformedURLException {
    super(new URL[] { classesDir.toURI().toURL() }, parent);
  }

  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c != null) {
        return c;
      }
      String path = name.replace('.', '/') + ".class";
      URL own = findResource(path);
      URL url = own != null || name.startsWith("org.jboss.seam.") || name.startsWith("org.jbpm.") ? getResource(path) : null;
      if (url == null) {
        return super.loadClass(name, resolve);
      }
      byte[] bytes;
      try (InputStream in = url.openStream()) {
        bytes = in.readAllBytes();
        if (url.getProtocol().equals("jar") && getDefinedPackage(name.substring(0, name.lastIndexOf('.'))) == null) {
          // the package carries the jar's manifest, as its implementation version is read from it
          definePackage(name.substring(0, name.lastIndexOf('.')), ((JarURLConnection) url.openConnection()).getManifest(), url);
        }
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
      if (own != null) {
        appBytes.put(name, bytes);
      }
      ClassBytecodeProcessor processor = IntegrationFactory.getInstance().processors.get(name);
      if (processor != null) {
        bytes = processor.process(this, name, bytes);
      }
      return defineClass(name, bytes, 0, bytes.length);
    }
  }
}
