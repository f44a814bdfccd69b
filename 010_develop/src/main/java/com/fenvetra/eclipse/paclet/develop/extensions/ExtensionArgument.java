package com.fenvetra.eclipse.paclet.develop.extensions;

import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;

/**
 * A named argument of a paclet extension, written as Name -> value. It is written back only once
 * it has been read from the paclet or set.
 */
public abstract class ExtensionArgument {

	PacletExtension fExtension;
	String fName;
	/**
	 * Only arguments with this flag on are written by the extension's getExpression.
	 */
	boolean fIsSet = false;

	public ExtensionArgument(PacletExtension ext, String name) {
		fExtension = ext;
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public boolean isSet() {
		return fIsSet;
	}

	/**
	 * Takes the value read from the paclet; false if the value is not of this argument's kind.
	 */
	abstract boolean setValue(MExpr value);

	abstract MExpr getValueExpression();

	public abstract String getStringValue();

	MNormal getExpression() {
		// For example Root -> "x". The name is always written as a symbol, even when it was read
		// as a string.
		return PacletModelUtilities.makeRule(new MSymbol(fName), getValueExpression());
	}
}
