package com.fenvetra.mathematica.evaluator.structural;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

public class Head implements MNormalEvaluator {

	/*
	 <ul>
	 <li> Head(exp) will give the head of an expression
	 </ul>
	 <p> For example, Head(exp(a,b,c)) will give the head exp.
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		// Any call that does not have exactly one argument is returned unevaluated.
		if (e.length() != 1) {
			return e;
		}

		// Atoms have heads too, so this works for symbols, strings and numbers as well.
		return e.part(1).head();
	}

}
