/*
 * Forwards model matching, expression matching and predicate evaluation to one of two matchers.
 * fMatcher1 is an ExpressionMatcher built from the pattern text in the constructor and is used
 * whenever it is set; fMatcher2, an OriginalPattern, is used otherwise.
 */
package com.fenvetra.mathematica.sourcemodel.matcher;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;

import java.util.List;

/**
 * Pattern matcher that delegates to an ExpressionMatcher, or to an
 * OriginalPattern when no ExpressionMatcher is set.
 */
public class Pattern implements ModelElementPredicate {
	
	ExpressionMatcher 	fMatcher1 = null;
	OriginalPattern		fMatcher2 = null;
	
	/**
	 * Only fMatcher1 is built here, and each method chooses by whether that create call returned a
	 * value.
	 */
	private Pattern(String pattern) {
		fMatcher1 = ExpressionMatcher.create(pattern);
	}
	
	public static Pattern create(String pattern) {
		return new Pattern(pattern);
	}

	
	public List match(MathematicaSourceModel input) {
		if(fMatcher1 != null) {
			return fMatcher1.match(input);
		} else {
			return fMatcher2.match(input);
		}
	}
	
	public List match(Expression input) {
		if(fMatcher1 != null) {
			return fMatcher1.match(input);
		} else {
			return fMatcher2.match(input);
		}
	}
	
	public boolean evaluate(ModelElement el) {
		if(fMatcher1 != null) {
			return fMatcher1.evaluate(el);
		} else {
			return fMatcher2.evaluate(el);
		}		
	}
}
