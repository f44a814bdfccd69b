package com.fenvetra.mathematica.sourcemodel.rewrite;

import java.util.List;

/**
 * Rewrites the edits associated with the target
 */
public interface IRewriteHandler {

	/**
	 * Receives the raw, unsorted edit list with unshifted offsets.
	 */
	public void rewrite(List edits, Object target);
	
}
