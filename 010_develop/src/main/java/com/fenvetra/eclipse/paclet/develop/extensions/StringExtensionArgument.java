package com.fenvetra.eclipse.paclet.develop.extensions;

import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MString;

/**
 * An extension argument whose value is a string; a symbol is read as its name. Until it is set,
 * its value is the default.
 */
public class StringExtensionArgument extends ExtensionArgument {

	String fDefault;
	String fValue;

	public StringExtensionArgument(PacletExtension ext, String name, String defaultValue) {
		super(ext, name);
		fDefault = defaultValue;
	}

	boolean setValue(MExpr value) {
		String str = PacletModelUtilities.getStringOrSymbolName(value);
		// Neither a string nor a symbol: refused, and the earlier value stays.
		if (str == null) {
			return false;
		}
		setValue(str);
		return true;
	}

	public void setValue(String value) {
		// Once set, even to null, the value is returned and never the default.
		fValue = value;
		fIsSet = true;
	}

	MExpr getValueExpression() {
		return new MString(getStringValue());
	}

	public String getStringValue() {
		return fIsSet ? fValue : fDefault;
	}
}
