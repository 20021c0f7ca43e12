// Stand-in for the platform's Trace registry, which can't be had: loads a trace service by name.
package com.syrerio.xtela.core.util;

public class Trace {

  public static TraceService loadService(String className) {
    try {
      return (TraceService) Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot load trace service " + className, e);
    }
  }
}
