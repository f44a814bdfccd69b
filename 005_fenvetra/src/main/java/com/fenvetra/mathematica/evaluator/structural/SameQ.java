package com.fenvetra.mathematica.evaluator.structural;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

public class SameQ implements MNormalEvaluator {

	/*
	 <ul>
	 <li> A === B will evaluate to true if A is identical to B. Otherwise, it will evaluate to False.
	 <li> SameQ compares expressions structurally.
	 </ul>
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		// With zero or one argument the result is True.
		if (e.length() == 0) {
			return MExprDefs.True;
		}

		MExpr e1 = e.part(1);

		for (int i = 2; i <= e.length(); i++) {
			// Every argument is compared to the first, and the result is False at the first
			// mismatch.
			if (!e1.sameQ(e.part(i))) {
				return MExprDefs.False;
			}
		}

		return MExprDefs.True;
	}

}
