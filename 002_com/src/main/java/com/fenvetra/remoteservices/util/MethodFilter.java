package com.fenvetra.remoteservices.util;

import java.lang.reflect.Method;

/** 
 * Used by GetterRepository to include getter methods beyond those
 * accepted by default.
 */
public interface MethodFilter {

  /**
   * Returns true if the given method should be included in a repository
   * of getter methods.
   */
  boolean shouldInclude(Method method);
  
}
