package com.fenvetra.mathematica.evaluator;

import com.fenvetra.mexpr.MExpr;

/**
 * Process an expression
 */
/**
 * @invisible
 * @undocumented
 */
public interface ExprFunction
{
	/**
	 * completely process an expression
	 * 
	 * @param arg
	 * @return MExpr
	 */
	MExpr processElem(MExpr arg);

	/**
	 * process recursively or apply custom overloads
	 * 
	 * @param arg
	 * @return MExpr
	 */
	MExpr processExpr(MExpr arg);
}
