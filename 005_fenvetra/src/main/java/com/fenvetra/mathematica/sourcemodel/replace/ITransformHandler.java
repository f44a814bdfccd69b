package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

public interface ITransformHandler {

	/**
	 * Fetched again on every pass of NewTransformer, so it must reflect edits already applied.
	 */
	public abstract MathematicaSourceModel getSourceModel();

	/**
	 * Replace the element between <i>startIndex</i> and <i>endIndex</i>
	 * with the string <i>text</i>
	 */
	public abstract void replace(int startIndex, int endIndex, String text);

	public abstract boolean applyTransforms();

}
