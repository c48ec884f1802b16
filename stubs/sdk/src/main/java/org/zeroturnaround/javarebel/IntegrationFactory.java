/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

public class IntegrationFactory {
  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }
}
