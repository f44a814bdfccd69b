package com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;

/**
 * $DOC$ Provides a predicate for string literal expressions.
 */
public class StringLiteral {

	public final static ModelElementPredicate STRING_LITERAL_PREDICATE = new StringLiteralPredicate();

	private static class StringLiteralPredicate extends AbstractExpressionPredicate {

		/**
		 * $DOC$ Evaluates the predicate for the current expression.
		 * 
		 * @param e
		 *            the expression against which this is evaluated.
		 * @return whether the expression has the head "String"
		 */
		protected boolean evaluateForExpression(Expression e) {
			// The head is compared to the String "String", so this matches string literal
			// expressions only.
			return e.getHead().toString().equals("String");
		}
	}
}
