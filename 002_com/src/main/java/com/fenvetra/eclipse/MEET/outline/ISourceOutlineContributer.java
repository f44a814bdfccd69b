package com.fenvetra.eclipse.MEET.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

/**
 * Returns the designed outline for the Mathematica source model.
 *
 */
public interface ISourceOutlineContributer {
	/**
	 * Called with the current source model to produce the outline shown for it.
	 */
	public ISourceOutline getSourceOutline(MathematicaSourceModel model);
}
