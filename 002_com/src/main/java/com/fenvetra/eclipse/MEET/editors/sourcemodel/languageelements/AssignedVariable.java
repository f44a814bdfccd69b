package com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup;

/**
 * $DOC$ Assigned Variable model elements represent the assignment of a value to a Mathematica symbol.
 */
public class AssignedVariable extends ModelElement {
	
	/**
	 * $DOC$ A predicate that determines if an expression is (logically) of the form Set[Variable, Expr]
	 */
	private static class AssignedVariablePredicate extends AbstractExpressionPredicate {
		/**
		 * $DOC$ Returns true if a given expression is of the form Set[Variable, Expr]
		 * 
		 * @param setExpr
		 *            The Expression to evaluate
		 * @return True if the expression type indicates an assignment
		 */
		protected boolean evaluateForExpression(Expression setExpr) {
			// Any CompoundExpression wrapper is skipped first, so "a; x = 1" is judged by its Set
			// part. Only a two-part Set qualifies; SetDelayed is not matched here.
			Expression test = skipCompoundExpression(setExpr);
			if (test.length() == 2 && test.getHead().toString().equals("Set"))
				return true;
			return false;
		}
	}

	/** $DOC$ The singleton predicate instance */
	public static final ModelElementPredicate ASSIGNED_VARIABLE_PREDICATE = new AssignedVariablePredicate();

	/** $DOC$ The expression on which this model element is based */
	private Expression variableExpr_;

	/**
	 * $DOC$ Constructs an instance based on the given Expression.
	 * 
	 * @param currMsg -
	 *            the expression on which this instance is based.
	 */
	public AssignedVariable(Expression currMsg) {
		variableExpr_ = currMsg;
	}

	/**
	 * $DOC$ Gets the left hand side of the assignment, i.e. the variable the value is assigned to.
	 * @return an Expression corresponding to the assigned variable
	 */
	public Expression getSymbol() {
		// Part 1 of the Set is the left hand side. This assumes the predicate already held; on
		// other expressions part 1 may not be a variable.
		return skipCompoundExpression(variableExpr_).part(1);
	}

	/**
	 * $DOC$ Returns the immediate container of this model element.
	 * 
	 * @return the model element that contains this one, or <code>null</code>
	 *         if this is the root.
	 */
	public ModelElement getContainer() {
		// The container comes from the unskipped expression, while the source range below uses the
		// skipped one.
		return variableExpr_.getContainer();
	}

	/**
	 * $DOC$ Returns the source range (start index and end index) of the model element within the source text.
	 * 
	 * @return an array containing the start and end indexes of the source element.
	 */
	public int[] getSourceRange() {
		// The range covers only the Set itself, not any surrounding CompoundExpression.
		Expression expr = skipCompoundExpression(variableExpr_);
		return expr.getSourceRange();
	}

	/**
	 * $DOC$ Returns the symbol lookup mechanism for this namespace. In this case, it will be null.
	 * 
	 * @return <code>null</code> for this context
	 */
	public com.fenvetra.eclipse.MEET.editors.sourcemodel.SymbolLookup getNamespace() {
		return null;
	}

}
