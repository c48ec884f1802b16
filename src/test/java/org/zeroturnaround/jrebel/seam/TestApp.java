package org.zeroturnaround.jrebel.seam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.tools.ToolProvider;

import host.Runner;

/** Test helper: an application folder, its classes compiled from source, run through the host's runner. */
class TestApp {
  final File dir;
  Runner runner;

  TestApp() throws IOException {
    dir = Files.createTempDirectory("seam-app").toFile();
  }

  TestApp file(String path, String text) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return this;
  }

  /** Compiles one class of package demo into WEB-INF/classes. */
  TestApp java(String simpleName, String source) throws IOException {
    File src = new File(dir, "src/demo/" + simpleName + ".java");
    src.getParentFile().mkdirs();
    Files.writeString(src.toPath(), "package demo;\n" + source);
    File classes = new File(dir, "WEB-INF/classes");
    classes.mkdirs();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", System.getProperty("java.class.path") + File.pathSeparator + classes, "-d", classes.getPath(), src.getPath()));
    return this;
  }

  TestApp start() throws Exception {
    runner = new Runner(dir);
    assertTrue(runner.start(new SeamPlugin()));
    return this;
  }

  /** One request after the check interval has passed. */
  String request() throws Exception {
    Thread.sleep(SeamPlugin.RELOAD_INTERVAL + 100);
    return runner.request();
  }

  Object attribute(String name) {
    return runner.servletContext.getAttribute(name);
  }

  /** What the call prints to standard output, which the plug-in's logger writes to. */
  static String output(Callable<?> call) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      call.call();
    } finally {
      System.setOut(out);
    }
    return bytes.toString();
  }
}
