package com.fenvetra.mathematica.evaluator.structural;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

public class UnsameQ implements MNormalEvaluator {

	/*
	 <ul>
	 <li> A =!= B will evaluate to true if A is not identical to B. Otherwise, it will evaluate to False.
	 <li> With several arguments, it gives True only if no two of them are structurally the same.
	 </ul>
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		// Zero or one argument gives True, because no pair exists to compare.
		if (e.length() == 0) {
			return MExprDefs.True;
		}

		MExpr e1;
		// Every pair of arguments is checked, so the result is False if any two are identical, not
		// only neighbours.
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
