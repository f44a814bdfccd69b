/*
 * A LocalVariable that reports itself as a declaration through declareQ and never allows sequence
 * binding.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.variables;

import com.fenvetra.mexpr.MNormal;

public class LocalVariableDeclaration extends LocalVariable {
	
	public LocalVariableDeclaration(String name, MNormal construct) {
		super(name, construct, false);
	}

	public boolean declareQ(){
		return true;
	}

}
