/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.deployment;

public abstract class AbstractScanner {
  private final DeploymentStrategy deploymentStrategy;

  public AbstractScanner(DeploymentStrategy deploymentStrategy) {
    this.deploymentStrategy = deploymentStrategy;
  }

  protected boolean handle(String name) {
    return deploymentStrategy.handle(name);
  }
}
