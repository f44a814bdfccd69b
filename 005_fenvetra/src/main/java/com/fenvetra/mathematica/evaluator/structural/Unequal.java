package com.fenvetra.mathematica.evaluator.structural;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

public class Unequal implements MNormalEvaluator {

	/*
	 <ul>
	 <li> A != B will evaluate to true if A is not equal to B. Otherwise, it will evaluate to False.
	 <li> Equality is structural identity, so Unequal compares using SameQ.
	 With several arguments, it gives True only if no two of them are the same.
	 </ul>
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		// With one argument the outer loop does not run, so Unequal(a) gives True.
		if (e.length() == 0) {
			return MExprDefs.True;
		}

		MExpr e1;
		// Every pair is compared, which is quadratic in the number of arguments. Unequal(a,b,a)
		// gives False even though neighbouring arguments differ.
		for (int i = 1; i < e.length(); i++) {
			e1 = e.part(i);
			for (int j = i + 1; j <= e.length(); j++) {
				if (e1.sameQ(e.part(j))) {
					return MExprDefs.False;
				}
			}
		}

		return MExprDefs.True;
	}

}
