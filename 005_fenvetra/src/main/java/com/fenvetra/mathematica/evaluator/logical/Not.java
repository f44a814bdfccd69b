package com.fenvetra.mathematica.evaluator.logical;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

public class Not implements MNormalEvaluator {

	/*
	 <ul>
	 <li> Not(True) gives the result False
	 <li> Not(False) gives the result True.
	 <li> Not(a) gives the result Not(a).
	 </ul>
	 <p> Negates an expression.
	 */
	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		// Only the first argument is read, so Not(True, x) still gives False; with no arguments
		// the call is returned unevaluated.
		if (e.length() < 1)
			return e;

		MExpr a1 = e.part(1);

		if (a1.sameQ(MExprDefs.True))
			return MExprDefs.False;
		if (a1.sameQ(MExprDefs.False))
			return MExprDefs.True;

		// Anything other than exactly True or False stays symbolic as Not(a).
		return e;
	}

}
