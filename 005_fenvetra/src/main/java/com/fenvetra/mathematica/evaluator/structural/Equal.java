package com.fenvetra.mathematica.evaluator.structural;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

public class Equal implements MNormalEvaluator {

	/*
	 <ul>
	 <li> A == B will evaluate to true if A is equal to B. Otherwise, it will evaluate to False.
	 <li> Equality is structural identity: Equal compares using SameQ.
	 </ul>
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		// With no arguments the result is True, and with one argument the loop does not run, so
		// the result is also True.
		if (e.length() == 0) {
			return MExprDefs.True;
		}

		MExpr e1 = e.part(1);

		for (int i = 2; i <= e.length(); i++) {
			// Every argument is compared to the first, so the result is True only if all of them
			// are structurally identical.
			if (!e1.sameQ(e.part(i))) {
				return MExprDefs.False;
			}
		}

		return MExprDefs.True;
	}

}
