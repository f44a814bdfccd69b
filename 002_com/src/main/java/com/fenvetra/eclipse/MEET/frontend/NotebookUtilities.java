package com.fenvetra.eclipse.MEET.frontend;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

import java.util.List;

public class NotebookUtilities {
	
	/**
	 * isSourceModelANotebook tests the argument to see if it represents
	 * a Notebook[] expression.
	 * @param model
	 * @return -  true if model is a Notebook[] expression
	 */
	public static boolean isSourceModelANotebook(MathematicaSourceModel model) {
		// True only for a non-null model with exactly one root expression whose head is Notebook;
		// several roots give false.
		if(model == null)
			return false;
		List rootExprs = model.getAllRootExpressions();
		if(rootExprs.size() != 1)
			return false;
		Expression e = (Expression)rootExprs.get(0);
		String h = e.getHead();
		if("Notebook".equals(h))
			return true;
		return false;
	}
}
