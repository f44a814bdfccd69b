/*
 * Narrows a model-element predicate to expressions: subclasses test only Expression instances, and
 * any other element, including null, evaluates to false.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

public abstract class AbstractExpressionPredicate implements ModelElementPredicate {

	protected abstract boolean evaluateForExpression(Expression expr);
	
	public boolean evaluate(ModelElement el) {
		if (el instanceof Expression) {
			Expression expr = (Expression)el;
			return evaluateForExpression(expr);
		}
		return false;
	}
	
}
