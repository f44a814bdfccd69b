/*
 * Common queries over local-variable scopes, implemented for a single variable by LocalVariable
 * and for a name map by LocalVariableMap.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.variables;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

public interface LocalVariableTester {

	public MNormal rescanConstruct(String key);
	public int length(String key);
	public boolean declareQ(); 
	public boolean canSequenceBind();
	public MExpr getConstruct(); 
}
