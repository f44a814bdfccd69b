/*
 * Collects a class's no-argument get/is methods by reflection once, at construction, and keeps
 * them in a Method array with a parallel array of derived property names, where index i of one
 * matches index i of the other.
 */
package com.fenvetra.remoteservices.util;

import java.lang.reflect.Method;
import java.util.Vector;

public class GetterRepository {
  
  private Method[] m_getters;
  private String[] m_getterNames;

  public GetterRepository(Class cls) {
    this(cls, null);
  }
  
  public GetterRepository(Class cls, MethodFilter useMethod) {
    // getDeclaredMethods returns only methods declared by cls itself, not inherited ones, in no
    // guaranteed order, so the array order can differ between runs.
    Method[] methods = cls.getDeclaredMethods();
    Vector acc = new Vector();
    for (int i = 0; i < methods.length; i++) {
      Method m = methods[i];
      String name = m.getName();
      if (m.getParameterTypes().length == 0 && (name.startsWith("get") || name.startsWith("is"))) {
        Class returnType = m.getReturnType();
        boolean acceptableType = (returnType == String.class) || 
                                 (returnType == Long.TYPE) ||
                                 (returnType == Integer.TYPE) || 
                                 (returnType == Boolean.TYPE);
        // The filter is only consulted for methods that already pass the name and parameter test;
        // it can add other return types but never rejects a String, int, long or boolean getter.
        boolean shouldAccept = (useMethod != null) ? useMethod.shouldInclude(m) : false;
        if (shouldAccept || acceptableType) {
          acc.add(m);
        }
      }
    }
    m_getters = new Method[acc.size()];
    m_getterNames = new String[m_getters.length];
    for (int j = 0; j < m_getters.length; j++) {
      m_getters[j] = (Method)acc.get(j);
      String propname = propertyName(m_getters[j]);
      m_getterNames[j] = propname;
    }
  }
  
  public Method[] getGetters() {
    return m_getters;
  }
  
  public String[] getGetterNames() {
    return m_getterNames;
  }
  
  public static String propertyName(Method m) {
    String name = m.getName();
    // "getFooBar" gives "FooBar" and "isOpen" gives "Open"; a bare "get" gives the empty string.
    int prefixSize = (name.startsWith("get")) ? 3 : 2;
    String propname = capitalize(name.substring(prefixSize));
    return propname;
  }

  public static String capitalize(String src) {
    if (src == null) {
      return null;
    }
    int sz = src.length();
    if (sz == 0) {
      return src;
    }
    String dest = Character.toUpperCase(src.charAt(0)) + src.substring(1);
    return dest;
  }

}
