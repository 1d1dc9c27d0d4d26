/*
 * Records the calls on a Proxy-made listener as strings in a thread-safe list, so tests can
 * compare exact callback sequences. Methods declared by Object run on the Calls instance itself
 * and are not recorded.
 */
package com.lorletix.assistant.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A listener made by Proxy, as Unity makes them, that records each callback as "name[args]". */
public final class Calls implements InvocationHandler {
  public final List<String> list = new CopyOnWriteArrayList<>();

  public <T> T of(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
    if (method.getDeclaringClass() == Object.class) {
      return method.invoke(this, args);
    }
    // deepToString prints array arguments by content; a byte[] comes out as "[1, 2, ...]" rather
    // than an identity string.
    list.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
    return null;
  }
}
