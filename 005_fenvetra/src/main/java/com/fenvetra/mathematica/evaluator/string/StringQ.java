package com.fenvetra.mathematica.evaluator.string;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;

public class StringQ implements MNormalEvaluator {

	/*
	 <ul>
	 <li> StringQ will give True if an expression is a string, and False if the expression is not a string
	 </ul>
	 <p> To produce a string, we use the quotation marks. For example, StringQ("abc") will give True.
	 <p> However, StringQ(abc) will give False.
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		// Any count other than one argument leaves the call unevaluated, including StringQ() and
		// StringQ("a","b").
		if (e.length() != 1) {
			return e;
		}

		MExpr e1 = e.part(1);

		// The test is on the Java type only, so the symbol abc gives False while "abc" gives True.
		if (e1 instanceof MString) {
			return MExprDefs.True;
		}
		else {
			return MExprDefs.False;
		}

	}

}
