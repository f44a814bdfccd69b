/*
 * Exposes one shared predicate that matches expressions whose head prints exactly as "List".
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;

/**
 * <p>
 * $DOC$ Provides a predicate for expressions whose head is "List".
 * </p>
 */
public class ListExpression {

	public final static ModelElementPredicate LIST_PREDICATE = new ListPredicate();

	private static class ListPredicate extends AbstractExpressionPredicate {

		protected boolean evaluateForExpression(Expression e) {
			// The expression is tested as given, without skipping a compound wrapper first, and
			// the head's text must equal "List" exactly.
			return e.getHead().toString().equals("List");
		}

	}
}
