package com.fenvetra.mexpr.language;

import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;

/**
 * A variable made local by a scoping construct, as x in <code>Module[{x}, ...]</code> or in
 * <code>f[x_] := ...</code>, while a <code>ScopingVisitor</code> is inside that construct.
 */
public class ScopedVariable {

	MSymbol fVariable;
	String fName;
	MNormal fConstruct;
	boolean fCanBindSequence;
	/**
	 * Starts false. ScopingVisitor sets it on each reference inside the scope, and nothing resets
	 * it.
	 */
	boolean fUsed = false;

	/**
	 * canBindSequence is true only for names of x__ or x___ patterns. Module, Block, With and
	 * Function variables always pass false.
	 */
	public ScopedVariable(MSymbol variable, String name, MNormal construct, boolean canBindSequence) {
		fVariable = variable;
		fName = name;
		fConstruct = construct;
		fCanBindSequence = canBindSequence;
	}

	/**
	 * The symbol that declares the variable.
	 */
	public MSymbol getVariable() {
		return fVariable;
	}

	public String getName() {
		return fName;
	}

	/**
	 * The scoping construct, such as the Module or SetDelayed expression.
	 */
	public MNormal getConstruct() {
		return fConstruct;
	}

	/**
	 * True for a pattern variable that can stand for a sequence, as x in <code>x__</code> or
	 * <code>x___</code>.
	 */
	public boolean canBindSequence() {
		return fCanBindSequence;
	}

	/**
	 * True once the variable has occurred inside its scope.
	 */
	public boolean isUsed() {
		return fUsed;
	}

	public void setUsed() {
		fUsed = true;
	}
}
