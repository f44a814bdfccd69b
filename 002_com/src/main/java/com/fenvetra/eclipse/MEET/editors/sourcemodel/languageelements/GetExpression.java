package com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup;

/**
 * $DOC$ Get expression model elements represent the inclusion of elements from outside the current file
 */
public class GetExpression extends ModelElement {

	/**
	 * $DOC$ A predicate that determines if an expression is of the form Get["..."]
	 */
	private static class GetExpressionPredicate extends AbstractExpressionPredicate {
		/**
		 * $DOC$ Returns true if a given expression is of the form Get["...", ...], i.e. its first
		 * argument is a string literal
		 * 
		 * @param getExpr
		 *            The Expression to evaluate
		 * @return True if the expression is a Get with a string literal argument
		 */
		protected boolean evaluateForExpression(Expression getExpr) {
			// The Compound wrapper is skipped here and again in the constructor. This repeat is
			// harmless.
			getExpr = skipCompoundExpression(getExpr);
			if (getExpr.getHead().toString().equals("Get")) {
				// Part 1 must be a string literal. So Get[path] with a variable argument is not
				// modelled.
				if (getExpr.length() > 0 && getExpr.part(1).isA(StringLiteral.STRING_LITERAL_PREDICATE))
					return true;
			}
			return false;
		}
	}

	/** $DOC$ The singleton predicate instance */
	public static final ModelElementPredicate GET_EXPRESSION_PREDICATE = new GetExpressionPredicate();

	/** $DOC$ The expression on which this model element is based */
	private Expression getExpr_;

	/**
	 * $DOC$ Constructs an instance based on the given Expression.
	 * 
	 * @param getExpr -
	 *            the expression on which this instance is based.
	 */
	public GetExpression(Expression getExpr) {
		// The skipped form is stored, so range and container refer to the Get itself.
		getExpr_ = skipCompoundExpression(getExpr);
	}

	/**
	 * $DOC$ Returns the file argument of the Get expression.
	 * 
	 * @return the file argument as a String
	 */
	public String getFile() {
		// toString of a string literal likely keeps its quotes. Callers may need to strip them.
		return getExpr_.part(1).toString();
	}

	/**
	 * $DOC$ Returns the source range (start index and end index) of the model element within the source text.
	 * 
	 * @return an array containing the start and end indexes of the source element.
	 */
	public int[] getSourceRange() {
		return getExpr_.getSourceRange();
	}

	/**
	 * $DOC$ Returns the symbol lookup mechanism for this namespace.
	 * 
	 * @return <code>null</code> for this context
	 */
	public com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup getNamespace() {
		return null;
	}

	public ModelElement getContainer() {
		return getExpr_.getContainer();
	}

}
