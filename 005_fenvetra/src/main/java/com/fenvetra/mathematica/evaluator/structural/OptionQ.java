package com.fenvetra.mathematica.evaluator.structural;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MExprDefs;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

public class OptionQ implements MNormalEvaluator {

	/*
	 <ul>
	 <li> OptionQ(a) will return True if the expression is an option setting, e.g. a rule of the type x->exp.
	 <li> A list of options will also return True. OptionQ({x->a,y->b,z->c}) gives True.
	 <li> If any of these are false, then the entire expression returns False. OptionQ({x->a,y->b,z,z->c}) gives False.
	 </ul>
	 */

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		if (e.length() != 1) {
			return e;
		}

		// A single argument always gives True or False, and never stays unevaluated.
		return optionQ(e.part(1)) ? MExprDefs.True : MExprDefs.False;

	}

	boolean optionQ(MExpr e) {
		MExpr h;

		// Atoms are never options, and this includes a bare symbol such as z inside a list.
		if (!(e instanceof MNormal)) {
			return false;
		}

		//check for list, if so recurse through all options
		if (MExprDefs.listQ(e)) {
			for (int i = 1; i <= e.length(); i++)
				if (!optionQ(e.part(i))) {
					return false;
				}

			//all options are true
			return true;
		}

		h = e.head();
		// Both -> and :> are accepted as option rules.
		if (!(h.sameQ(MExpr.RULEDELAYEDexpr) || h.sameQ(MExpr.RULEexpr))) {
			return false;
		}

		//rule length is only of length 2
		if (e.length() != 2) {
			return false;
		}

		//is the rule of the form a->b where is a some symbol or string
		if (!(optionNameQ(e.part(1)))) {
			return false;
		}

		//it is an option

		return true;
	}

	//an option name is either a symbol or a string
	boolean optionNameQ(MExpr e) {
		if (!(e instanceof MSymbol) && !(e instanceof MString)) {
			return false;
		}

		return true;
	}

}
