/*
 * Decides whether a parsed source model is a widget definition: it must be non-null and hold
 * exactly one root expression, and that expression's head text must be Widget.
 */
package com.fenvetra.eclipse.guikit;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

import java.util.List;

/**
 * Utility methods for GUIKit
 */
public class GUIKitUtilities {

	public static boolean isSourceModelAWidget(MathematicaSourceModel model) {
		if (null == model) {
			return false;
		}
		List rootExprs = model.getAllRootExpressions();
		if (1 != rootExprs.size()) {
			return false;
		}
		Expression e = (Expression)rootExprs.get(0);
		String h = e.getHead();
		return "Widget".equals(h);
	}
}
