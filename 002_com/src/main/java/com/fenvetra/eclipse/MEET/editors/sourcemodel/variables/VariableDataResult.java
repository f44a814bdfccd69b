/*
 * Mutable result holding a length and a type, which is NORMAL or CONFLICT.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.variables;

public class VariableDataResult {
  public static final int NORMAL = 0;
  public static final int CONFLICT = 1;
  public int fLength = -1;
  public int fType = NORMAL;
}
