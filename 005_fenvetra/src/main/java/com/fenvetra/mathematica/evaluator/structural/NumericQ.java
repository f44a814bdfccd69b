package com.fenvetra.mathematica.evaluator.structural;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;

public class NumericQ implements MNormalEvaluator {

	/*
	 <ul>
	 <li> NumericQ(exp) will give True if exp is an integer or real number, and it will give False otherwise.
	 </ul>
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		// Any call that does not have exactly one argument is returned unevaluated.
		if (e.length() != 1)
			return e;

		MExpr e1 = e.part(1);

		// The rule is the same as in NumberQ, so a symbolic numeric constant still gives False.
		if (e1 instanceof MInteger)
			return MExprDefs.True;
		else if (e1 instanceof MReal)
			return MExprDefs.True;
		else
			return MExprDefs.False;
	}

}
