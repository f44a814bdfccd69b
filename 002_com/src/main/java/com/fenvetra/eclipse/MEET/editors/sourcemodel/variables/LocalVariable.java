/*
 * Records one named local variable and the construct that binds it. It answers LocalVariableTester
 * queries for that single name, and LocalVariableDeclaration reuses it to mark declarations.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.variables;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

public class LocalVariable implements LocalVariableTester {
MNormal construct_;
String name_;
boolean canSequenceBind;

	public LocalVariable(String name, MNormal construct, boolean bind) {
		construct_ = construct;
		name_ = name;
		canSequenceBind = bind;
	}

	/**
	 * Returns the binding construct for any key other than this variable's own name, and returns
	 * null for the name itself.
	 */
	public MNormal rescanConstruct(String key){
		if (!key.equals(name_)){
			return construct_;
		}else {
			return null;
		}
	}

	/**
	 * The key is ignored, so the result is always the length of this variable's own name.
	 */
	public int length(String key){
		return name_.length();
	}

	public boolean declareQ(){
		return false;
	}

	public boolean canSequenceBind() {
		return canSequenceBind;
	}

	public MExpr getConstruct() {
		return construct_;
	}
	
	public boolean isDeclaration() {
		return this instanceof LocalVariableDeclaration;
	}
}
