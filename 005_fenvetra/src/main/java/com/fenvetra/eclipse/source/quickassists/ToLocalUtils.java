/*
 * Builds a new local variable name one past the count of existing definitions, so three
 * definitions give "local4".
 */
package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;

public class ToLocalUtils {
	public static String createNewLocalVariableName(Expression localDefs) {
		String def = "local" + (localDefs.length() + 1);
		return def;
	}
}
