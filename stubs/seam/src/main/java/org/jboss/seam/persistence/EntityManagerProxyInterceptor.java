/* Stand-in for Seam 2 (not served by any registry here): plain body, only what the processors and the runner need. */
package org.jboss.seam.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.interceptor.InvocationContext;

import org.jboss.seam.annotations.In;

/** Wraps the persistence contexts injected into a component in a proxy that passes calls on. */
public class EntityManagerProxyInterceptor {

  public Object aroundInvoke(InvocationContext invocation) throws Exception {
    try {
      return invocation.proceed();
    } finally {
      proxyPersistenceContexts(invocation.getTarget());
    }
  }

  private void proxyPersistenceContexts(Object bean) throws IllegalAccessException {
    for (Field field : bean.getClass().getDeclaredFields()) {
      field.setAccessible(true);
      final Object value = field.get(bean);
      if (field.isAnnotationPresent(In.class) && field.getType().isInterface() && value != null && !Proxy.isProxyClass(value.getClass())) {
        field.set(bean, Proxy.newProxyInstance(field.getType().getClassLoader(), new Class<?>[] { field.getType() }, (proxy, m, args) -> {
          try {
            return m.invoke(value, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }));
      }
    }
  }
}
