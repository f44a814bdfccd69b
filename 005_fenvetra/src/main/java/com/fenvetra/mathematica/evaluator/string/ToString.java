package com.fenvetra.mathematica.evaluator.string;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;

public class ToString implements MNormalEvaluator {

	/*
	 <ul>
	 <li> ToString will provide a string representation of another expression
	 </ul>
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		if (e.length() < 1) {
			return e;
		}

		// Arguments after the first are ignored.
		MExpr e1 = e.part(1);

		// The text comes from the expression's Java toString, so its format follows that method.
		String str = e1.toString();
		return new MString(str);

	}

}
