/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.interceptor.Interceptors;

import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.intercept.InterceptorType;
import org.jboss.seam.intercept.RootInterceptor;

/** The metadata of one component, read from its bean class. */
public class Component {
  private final String name;
  private final Class<?> beanClass;
  private boolean interceptionEnabled = true;
  private Method destroyMethod;
  private Method createMethod;
  private Method unwrapMethod;
  private Method preDestroyMethod;
  private Method postConstructMethod;
  private Method prePassivateMethod;
  private Method postActivateMethod;
  private Map<String, Method> removeMethods = new HashMap<String, Method>();
  private Set<Method> lifecycleMethods = new HashSet<Method>();
  private Set<Method> conversationManagementMethods = new HashSet<Method>();
  private List<Field> inAttributes = new ArrayList<Field>();
  private List<Field> outAttributes = new ArrayList<Field>();
  private List<Object> parameterSetters = new ArrayList<Object>();
  private List<Object> dataModelGetters = new ArrayList<Object>();
  private List<Object> pcAttributes = new ArrayList<Object>();
  private List<Object> interceptors = new ArrayList<Object>();
  private List<Object> clientSideInterceptors = new ArrayList<Object>();
  private List<Object> logFields = new ArrayList<Object>();
  private Map<String, Object> dataModelSelectionSetters = new HashMap<String, Object>();
  private Map<String, Object> initializerSetters = new HashMap<String, Object>();
  private Map<String, Field> initializerFields = new HashMap<String, Field>();

  public Component(Class<?> beanClass, String name) {
    super();
    this.beanClass = beanClass;
    this.name = name;
    Context context = Contexts.getApplicationContext();
    initMembers(beanClass, context);
    if (interceptionEnabled) {
      initInterceptors();
    }
    initInitializers(context);
  }

  private void initMembers(Class<?> clazz, Context context) {
    for (Method method : clazz.getDeclaredMethods()) {
      if (method.isAnnotationPresent(Create.class)) {
        createMethod = method;
        lifecycleMethods.add(method);
      }
      if (method.isAnnotationPresent(Destroy.class)) {
        destroyMethod = method;
        lifecycleMethods.add(method);
      }
    }
    for (Field field : clazz.getDeclaredFields()) {
      if (field.isAnnotationPresent(In.class)) {
        inAttributes.add(field);
      }
      if (field.isAnnotationPresent(Out.class)) {
        outAttributes.add(field);
      }
    }
  }

  private void initInterceptors() {
    RootInterceptor interceptor = new RootInterceptor(InterceptorType.SERVER);
    interceptor.setComponent(this);
    interceptor.init();
    interceptors.add(interceptor);
  }

  private void initInitializers(Context context) {
    for (Field field : inAttributes) {
      initializerFields.put(field.getName(), field);
    }
  }

  /** Instances of the classes that the bean class names in @Interceptors. */
  public List<Object> createUserInterceptors(InterceptorType type) {
    List<Object> result = new ArrayList<Object>();
    Interceptors annotation = beanClass.getAnnotation(Interceptors.class);
    for (int i = 0; annotation != null && i < annotation.value().length; i++) {
      try {
        result.add(annotation.value()[i].getConstructor().newInstance());
      } catch (Exception e) {
        throw new IllegalArgumentException("Cannot create interceptor " + annotation.value()[i], e);
      }
    }
    return result;
  }

  public Class<?> getBeanClass() {
    return beanClass;
  }

  public String getName() {
    return name;
  }

  public Method getCreateMethod() {
    return createMethod;
  }

  public List<Object> getInterceptors() {
    return interceptors;
  }

  /**
   * Without an application context this stub returns null, unlike Seam 2, which throws
   * IllegalStateException.
   */
  public static Component forName(String name) {
    Context context = Contexts.getApplicationContext();
    return context == null ? null : (Component) context.get(name + ".component");
  }
}
