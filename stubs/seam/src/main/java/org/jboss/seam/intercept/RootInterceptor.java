/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.intercept;

import java.util.List;

import org.jboss.seam.Component;

/** Holds the user interceptors that a component's bean class declares. */
public class RootInterceptor {
  private final InterceptorType type;
  private String componentName;
  private Component component;
  private List<Object> userInterceptors;

  public RootInterceptor(InterceptorType type) {
    this.type = type;
  }

  public void setComponent(Component component) {
    this.component = component;
  }

  public void init() {
    componentName = component.getName();
    userInterceptors = component.createUserInterceptors(type);
  }

  public Component getComponent() {
    return component;
  }
}
