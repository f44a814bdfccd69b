package com.fenvetra.eclipse.MEET.outline;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.AssignedVariable;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.ContextSpecification;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.MessageDefinition;

public class OutlineExpression implements OutlineExpr {

	Expression expr_;
	
	/**
	 * Equality uses the expression's sameQ, and hashCode delegates to the expression, so outline
	 * entries match across rebuilds.
	 */
	public boolean equals (Object o) {
		if (o instanceof OutlineExpression) {
			return ((OutlineExpression) o).expr_.sameQ(expr_);
		} else {
			return super.equals(o);
		}
	}

	public int hashCode () {
		return expr_.hashCode();
	}

	public OutlineExpression (Expression expr) {
		expr_ = expr;
	}
	
	/** Returns the source model Expression corresponding to this outline expression
	 * @return
	 */
	public Expression getExpression() {
		return expr_;
	}
	
	/**
	 * @see OutlineExpr#hasChildren()
	 */
	public boolean hasChildren () {
		return false;
	}

	/**
	 * @see OutlineExpr#getChildren()
	 */
	public Object[] getChildren () {
		return null;
	}

	/**
	 * @see OutlineExpr#getParent()
	 */
	public Object getParent () {
		return null;
	}

	/**
	 * @see OutlineExpr#getText()
	 */
	public String getText () {
		if (expr_.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)) {
			MessageDefinition def = new MessageDefinition(expr_);
			// Message definitions display as symbol::name.
			return def.getSymbolOfMessage().getText(true) + "::" + def.getMessageNameString();
		} else if (expr_.isA(FunctionDefinition.FUNCTION_PREDICATE)) {
			FunctionDefinition def = new FunctionDefinition(expr_);
			return def.getExtendedFunctionName(true);
		} else if (expr_.isA(AssignedVariable.ASSIGNED_VARIABLE_PREDICATE)) {
			AssignedVariable def = new AssignedVariable(expr_);
			return def.getSymbol().toString();
		} else if (expr_.isA(ContextSpecification.CONTEXT_PREDICATE)) {
			ContextSpecification def = new ContextSpecification(expr_);
			return def.getLabel();			
		} else {
			return expr_.getText(true);
		}
	}
	
	/**
	 * @see OutlineExpr#getIconName()
	 */
	public String getIconName() {
		if (expr_.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)) {
			return "icons/outline/message.gif";
		} else if (expr_.isA(FunctionDefinition.FUNCTION_PREDICATE)) {
			return "icons/outline/functiondef.gif";
		} else if (expr_.isA(AssignedVariable.ASSIGNED_VARIABLE_PREDICATE)) {
			return "icons/outline/symboldef.gif";
		} else if (!expr_.normalQ()) {
			return "icons/outline/symboldef.gif";
		} else {
			return "icons/outline/generalexpr.gif";
		}
	}

	public int[] getElementRange() {		
		int[] rng = null;
		// Get the ranges for the elements so that we select the entire function name (without the parameters)
		// when clicked on in the outline view
		ModelElement def = null;
		if (expr_.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)) {
			def = new MessageDefinition(expr_);
		} else if (expr_.isA(FunctionDefinition.FUNCTION_PREDICATE)) {
			FunctionDefinition fdef = new FunctionDefinition(expr_);
			// Function definitions return the name range directly, skipping the whole-expression
			// fallback below.
			return fdef.getExtendedSourceRangeName();
		} else if (expr_.isA(AssignedVariable.ASSIGNED_VARIABLE_PREDICATE)) {
			def = new AssignedVariable(expr_);
		} else if (expr_.isA(ContextSpecification.CONTEXT_PREDICATE)) {
			def = new ContextSpecification(expr_);
		}
		if (def != null) {
			rng = def.getSourceRange();
		} 
		// If nothing has been found, then try to get the source range of 
		// the entire expression
		if (rng == null) {
			rng = expr_.getSourceRange();
		}
		return rng;
	}

	/**
	 * Only two OutlineExpressions are ordered; against other kinds it returns 0.
	 */
	public int compare (OutlineExpr other) {
		if (!(other instanceof OutlineExpression)) {
			return 0;
		}

		int res;
		String lab1 = this.getText();
		String lab2 = other.getText();
		
		res = lab1.compareToIgnoreCase(lab2);
		// Case-insensitive first, then case-sensitive to break ties, e.g. "abc" and "Abc" still
		// get a fixed order.
		if (res == 0) {
			return lab1.compareTo(lab2);
		} else {
			return res;
		}
	}

	/* Returns true if this option is an instance of the specified OUTLINE_ constant
	 * 
	 * @see com.fenvetra.eclipse.MEET.outline.OutlineExpr#testOutlineExpr(int)
	 */
	public boolean testOutlineExpr(int test) {
		if (test == OUTLINE_MESSAGE) {
			return expr_.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE);
		} else if (test == OUTLINE_NONPUBLIC) {
			// Take only the expressions that are neither message nor function definitions
			return (!expr_.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE) &&
					!expr_.isA(FunctionDefinition.FUNCTION_PREDICATE));
		}
		// Unknown test constants match nothing.
		return false;
	}
	
}
