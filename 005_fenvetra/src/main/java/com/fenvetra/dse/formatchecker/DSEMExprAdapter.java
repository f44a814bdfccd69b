package com.fenvetra.dse.formatchecker;

import com.fenvetra.mexpr.MExpr;

/**
 * This interface handles arbitrary pre-processing of a source model's root MExpr
 * before checking is applied to that expression
 *
 */
public interface DSEMExprAdapter {

	/**
	 * @param expr Source model root expression
	 * @return  The adapted expression
	 */
	public MExpr adaptExpr(MExpr expr);
	
}
