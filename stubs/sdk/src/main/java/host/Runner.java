/*
 * Stand-in for the agent and servlet container (the plug-in host, not rebuilt here): loads the
 * plug-in, starts a Seam application folder through the processing class loader, and treats each
 * line of standard input as one request, polling files and class reloads before it.
 *
 *   java host.Runner <application folder>
 */
package host;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMember;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.support.FileResource;

public class Runner {
  public final File app;
  public final ProcessingClassLoader loader;
  public final ServletContext servletContext;
  private final Map<File, Long> classFiles;
  private Object phaseListener;

  public Runner(File app) throws Exception {
    this.app = app.getAbsoluteFile();
    File classes = new File(this.app, "WEB-INF/classes");
    this.loader = new ProcessingClassLoader(classes, Runner.class.getClassLoader());
    this.classFiles = classFiles(classes);
    this.servletContext = servletContext();
  }

  /** Checks and initializes the plug-in, then starts the application; false when the plug-in does not apply. */
  public boolean start(Plugin plugin) throws Exception {
    if (!plugin.checkDependencies(loader, name -> {
      URL url = loader.getResource(name.replace('.', '/') + ".class");
      return url == null ? null : (Resource) new FileResource(new File(url.getPath()));
    })) {
      return false;
    }
    plugin.preinit();
    Thread.currentThread().setContextClassLoader(loader);
    Object listener = loader.loadClass("org.jboss.seam.servlet.SeamListener").getConstructor().newInstance();
    call(listener, "contextInitialized", new ServletContextEvent(servletContext));
    phaseListener = loader.loadClass("org.jboss.seam.jsf.SeamPhaseListener").getConstructor().newInstance();
    return true;
  }

  /** One request: polls files and class reloads, runs the request listeners and the phase listener, returns the state. */
  public String request() throws Exception {
    ResourceIntegrationFactory.getInstance().poll();
    reloadClasses();
    Class<?> lifecycle = loader.loadClass("org.jboss.seam.contexts.ServletLifecycle");
    try {
      RequestIntegrationFactory.getInstance().beforeRequest(servletContext);
      // the phase listener begins the request's contexts
      call(phaseListener, "beforeRestoreView", facesContext());
      return (String) lifecycle.getMethod("describe").invoke(null);
    } finally {
      lifecycle.getMethod("endRequest").invoke(null);
    }
  }

  public void stop() throws Exception {
    loader.loadClass("org.jboss.seam.contexts.ServletLifecycle").getMethod("endApplication").invoke(null);
  }

  /** Reloads each changed application class that is listened to, in a fresh class loader. */
  private void reloadClasses() throws Exception {
    File classes = new File(app, "WEB-INF/classes");
    Map<File, Long> now = classFiles(classes);
    for (Map.Entry<File, Long> e : now.entrySet()) {
      Long before = classFiles.get(e.getKey());
      String path = classes.toPath().relativize(e.getKey().toPath()).toString();
      String name = path.substring(0, path.length() - 6).replace(File.separatorChar, '.');
      if (before == null || before.equals(e.getValue()) || !ReloaderFactory.getInstance().isListened(name)) {
        continue;
      }
      final byte[] bytes = Files.readAllBytes(e.getKey().toPath());
      byte[] old = loader.appBytes.put(name, bytes);
      ClassEventListener.ChangeType type = old != null && members(old).equals(members(bytes))
          ? ClassEventListener.ChangeType.ONLY_BODY : ClassEventListener.ChangeType.STRUCTURE;
      // Each changed class here becomes a new class in a fresh child loader, whereas JRebel's
      // agent reloads the existing class in place.
      Class<?> reloaded = new ClassLoader(loader) {
        Class<?> define() {
          return defineClass(name, bytes, 0, bytes.length);
        }
      }.define();
      System.out.println("JRebel: Reloading class '" + name + "' (" + type + ")");
      ReloaderFactory.getInstance().fireReloaded(reloaded, Collections.singleton(type));
    }
    classFiles.clear();
    classFiles.putAll(now);
  }

  private static List<String> members(byte[] bytes) throws Exception {
    CtClass c = new ClassPool(true).makeClass(new ByteArrayInputStream(bytes));
    List<String> result = new ArrayList<String>();
    result.add(c.getClassFile().getSuperclass() + " " + String.join(",", c.getClassFile().getInterfaces()));
    List<CtMember> all = new ArrayList<CtMember>(List.of(c.getDeclaredFields()));
    all.addAll(List.of(c.getDeclaredBehaviors()));
    for (CtMember m : all) {
      result.add(m.getModifiers() + " " + m.getName() + " " + m.getSignature());
    }
    Collections.sort(result);
    return result;
  }

  private static Map<File, Long> classFiles(File dir) {
    Map<File, Long> result = new HashMap<File, Long>();
    File[] children = dir.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      if (children[i].isDirectory()) {
        result.putAll(classFiles(children[i]));
      } else if (children[i].getName().endsWith(".class")) {
        result.put(children[i], new FileResource(children[i]).lastModified());
      }
    }
    return result;
  }

  /** A servlet context over the application folder. */
  private ServletContext servletContext() {
    final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    return (ServletContext) Proxy.newProxyInstance(Runner.class.getClassLoader(),
        new Class<?>[] { ServletContext.class, RebelServletContext.class }, (proxy, m, args) -> {
          switch (m.getName()) {
            case "getRealPath":
              return new File(app, (String) args[0]).getPath();
            case "getResource":
              File f = new File(app, (String) args[0]);
              return f.exists() ? f.toURI().toURL() : null;
            case "getResourceAsStream":
              File s = new File(app, (String) args[0]);
              return s.isFile() ? Files.newInputStream(s.toPath()) : null;
            case "getAttribute":
              return attributes.get(args[0]);
            case "setAttribute":
              if (args[1] == null) {
                attributes.remove(args[0]);
              } else {
                attributes.put((String) args[0], args[1]);
              }
              return null;
            case "removeAttribute":
              return attributes.remove(args[0]);
            case "getAttributeNames":
              return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            case "toString":
              return "ServletContext[" + app + "]";
            // Every servlet context method not listed above returns null here, including init
            // parameters and the context path, unlike a servlet container, which answers them.
            default:
              return null;
          }
        });
  }

  /** A faces context whose external context is the servlet context. */
  private FacesContext facesContext() throws Exception {
    final ExternalContext external = (ExternalContext) proxy(ExternalContext.class, "getContext", servletContext);
    return (FacesContext) proxy(FacesContext.class, "getExternalContext", external);
  }

  private static Object proxy(Class<?> type, final String method, final Object result) throws Exception {
    ProxyFactory factory = new ProxyFactory();
    factory.setSuperclass(type);
    Object proxy = factory.createClass().getConstructor().newInstance();
    ((ProxyObject) proxy).setHandler((self, m, proceed, args) -> m.getName().equals(method) ? result : null);
    return proxy;
  }

  private static void call(Object target, String name, Object arg) throws Exception {
    for (Method m : target.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == 1) {
        m.invoke(target, arg);
        return;
      }
    }
    throw new NoSuchMethodException(name);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: java host.Runner <application folder>");
      System.exit(2);
    }
    Runner runner = new Runner(new File(args[0]));
    Plugin plugin = ServiceLoader.load(Plugin.class).iterator().next();
    if (!runner.start(plugin)) {
      System.out.println("JRebel: plugin " + plugin.getId() + " does not apply to " + runner.app);
      return;
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    while (in.readLine() != null) {
      System.out.print(runner.request());
    }
    runner.stop();
  }
}
