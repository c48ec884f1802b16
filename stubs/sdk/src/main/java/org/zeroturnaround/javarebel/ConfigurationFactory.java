/* Stand-in for the agent SDK (the plug-in host, not rebuilt here): plain working body, called members only. */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  /** System property rebel.check_interval, in milliseconds. */
  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 3000);
  }

  public boolean getBoolean(String name) {
    return Boolean.getBoolean(name);
  }
}
