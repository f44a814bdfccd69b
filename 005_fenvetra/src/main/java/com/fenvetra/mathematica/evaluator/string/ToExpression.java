package com.fenvetra.mathematica.evaluator.string;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexprparser.MExprParser;

public class ToExpression implements MNormalEvaluator {

	/**
	 * The parser is created once per evaluator instance and reused on every call.
	 */
	MExprParser fParser;

	public ToExpression() {
		fParser = new MExprParser();
	}

	/*
	 <ul>
	 <li> ToExpression(StringToConvert) will parse the string into an expression
	 </ul>
	 <p> If the argument is not a string, the expression is left unevaluated; if parsing fails, $Failed is returned.
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		// Extra arguments after the string are ignored.
		if (e.length() < 1) {
			return e;
		}

		MExpr e1 = e.part(1);
		// Non-string input stays unevaluated rather than giving $Failed, which is kept for parse
		// failures only.
		if (!(e1 instanceof MString)) {
			return e;
		}

		MString me = (MString) e1;
		String str = me.toJavaString();

		//parse it!
		MExpr ef = fParser.generate(str);

		// A null from the parser or a syntax error is treated as failure and becomes $Failed.
		if (ef == null || fParser.isParseError()) {
			return MExprDefs.DollarFailed;
		}

		return ef;

	}

}
