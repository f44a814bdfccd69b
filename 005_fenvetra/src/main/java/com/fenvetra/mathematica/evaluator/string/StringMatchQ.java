package com.fenvetra.mathematica.evaluator.string;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;

public class StringMatchQ implements MNormalEvaluator {

	/*
	 <ul>
	 <li> StringMatchQ(a,c) will give True if the string a matches the string c, and False otherwise
	 <li> If either argument is not a string, the expression is left unevaluated
	 </ul>
	 <p> No wildcards are supported; the two strings must be identical to match.
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		// Arguments beyond the second are ignored, so StringMatchQ("a","a",x) gives True.
		if (e.length() < 2) {
			return e;
		}

		MExpr e1, e2;
		e1 = e.part(1);
		e2 = e.part(2);

		// A non-string argument leaves the call unevaluated instead of giving False, so a later
		// evaluation can still match once the argument becomes a string.
		if (e1 instanceof MString && e2 instanceof MString) {
			String s1, s2;
			s1 = ((MString) e1).toJavaString();
			s2 = ((MString) e2).toJavaString();

			//we do not have wildcard definitions, so just see if they are the same
			if (s1.equals(s2)) {
				return MExprDefs.True;
			}
			else {
				return MExprDefs.False;
			}
		}

		return e;

	}

}
