package com.fenvetra.mathematica.sourcemodel.matcher;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;

/**
 Evaluates a match together with its replacement.
*/

public interface IEvaluator {

	  /**
	   * Returns a Boolean object rather than a primitive boolean.
	   */
	  Boolean evaluate( Expression match, Expression replacement);
	
	
}
