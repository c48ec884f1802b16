/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.deployment;

/** Collects the files that a scanner finds. */
public abstract class DeploymentStrategy {
  private final ClassLoader classLoader;

  public DeploymentStrategy(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public abstract void scan();

  /** Takes one file, named relative to its scanned root; true when the file was used. */
  public abstract boolean handle(String name);
}
