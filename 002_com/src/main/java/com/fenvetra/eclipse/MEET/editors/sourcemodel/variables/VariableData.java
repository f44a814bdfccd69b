/*
 * Public-field record that pairs a variable expression with its original name, its root
 * expression, and declaration and conflict flags.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.variables;

import com.fenvetra.mexpr.MExpr;

public class VariableData {
  public String fOrigName;
  public MExpr fVariable;
  public MExpr fRoot;
  public boolean fDeclareQ, fConflict;

  /**
   * Both flags default to false.
   */
  public VariableData(MExpr variable, String name, MExpr root) {
    this(variable, name, root, false, false);
  }

  public VariableData(MExpr variable, String name, MExpr root, boolean declareQ, boolean conflict)
{
    fVariable = variable;
    fOrigName = name;
    fRoot = root;
    fDeclareQ = declareQ;
    fConflict = conflict;
  }
  /**
   * Shows only the original name, so lists of these display variable names.
   */
  public String toString() {
    return fOrigName;
  }

}
