/*
 * Answers LocalVariableTester queries from a map of variable names to binding constructs. The map
 * comes either from a ScopingVisitor or as a copy of a given map.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.variables;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.language.ScopingVisitor;

import java.util.HashMap;

public class LocalVariableMap implements LocalVariableTester{
HashMap actualMap;

	public LocalVariableMap(ScopingVisitor v){
		actualMap=v.getVariableMap();
	}

	public LocalVariableMap(HashMap m){
		// HashMap.clone is shallow, so later puts into the caller's map are not seen here, though
		// the constructs themselves are shared.
		actualMap=(HashMap)m.clone();
	}

	public MNormal rescanConstruct(String key){
		return (MNormal)actualMap.get(key);
	}

	/**
	 * Unlike LocalVariable, the length here comes from the key itself.
	 */
	public int length(String key){
		return key.length();
	}

	public boolean declareQ(){
		return false;
	}

	public boolean canSequenceBind() {
		return false;
	}

	public MExpr getConstruct() {
		return null;
	}
}
