/*
 * Offers a NotebookOutline only for a model whose single root expression has head Notebook, and
 * returns null for any other model.
 */
package com.fenvetra.eclipse.MEET.frontend;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.outline.ISourceOutline;
import com.fenvetra.eclipse.MEET.outline.ISourceOutlineContributer;

public class NotebookOutlineContributer implements ISourceOutlineContributer {


	public ISourceOutline getSourceOutline(MathematicaSourceModel model) {
		if(!NotebookUtilities.isSourceModelANotebook(model))
			return null;
		return new NotebookOutline(model);
	}

	
}
