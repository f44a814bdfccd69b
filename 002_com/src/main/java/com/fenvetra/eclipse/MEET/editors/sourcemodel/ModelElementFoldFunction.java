package com.fenvetra.eclipse.MEET.editors.sourcemodel;

/**
 * Function interface for folding over a collection of model elements.
 */
public interface ModelElementFoldFunction {

	/**
	 * Takes the accumulated value and the next element, and returns the new accumulated value.
	 */
	public Object evaluate(Object previousValue, ModelElement e);

}
