package com.fenvetra.eclipse.MEET.editors.sourcemodel;

/**
 * The superclass of model elements.  Model elements are lightweight immutable 
 * representations of portions of source code.  They store AST information about what they represent,
 * but do not correspond 1-1 with any structure in the AST.  The underlying source model instance
 * contains all relevant AST structures for the source code.  For example source ranges are sometimes
 * held in AST structures and even stored in the model levels.  Sub model elements are stored as needed
 * and are constructed based on the underlying structure.  For example, an element representing an expression
 * may store only the node in the AST corresponding to the expression.  Subelements of the expression are kept
 * as the expression by keeping all the subelements of the expression node.  Returning the subelements is a
 * matter of calling part() on the expression for all elements in 0..length().
 * @see com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression
 */
public abstract class ModelElement {

	/**
	 * Shared and mutable; returned directly by getSourceRange implementations, so it must never be
	 * modified.
	 */
	protected final static int[] DEFAULT_SOURCE_RANGE = new int[2];

	/**
	 * Returns the enclosing (parent) source element, or <code>null</code>
	 * if unknown.  
	 * @return model element, or <code>null</code> if unknown
	 */
	public abstract ModelElement getContainer();

	/**
	 * Returns a tuple of the range of this source element in it's compilation
	 * unit, or <code>[0,0]</code> if unknown.
	 * @return pair of two ints, or <code>[0,0]</code> if unknown
	 */ 
	public abstract int[] getSourceRange();

	/**
	 * Returns the symbol lookup that applies to this expression.  An 
	 * expression may define it's own namespace (nested contexts) or use it's
	 * parents.
	 */
	public abstract SymbolLookup getNamespace();
	
	/**
	 * If the expression passed in is a compound expression, the first term in the
	 * expression is returned, otherwise the expression is returned.  Letting compound 
	 * expressions appear exactly the same as anything else helps with dealing with and
	 * analyzing deeply nested structures for external consumers.
	 * 
	 * @param expr either a compound expression or the expression to return.
	 */
	public static Expression skipCompoundExpression(Expression expr) {
		// Only one level is unwrapped, and only the first statement; a CompoundExpression with no
		// parts is returned unchanged.
		Expression setExpr = expr;
		if (setExpr != null && setExpr.getHead().toString().equals("CompoundExpression") && setExpr.length() > 0) {
			setExpr = setExpr.part(1);
		}
		return setExpr;
	}
}
