/*
 * Static helpers that test and build Mathematica rule expressions of the form lhs -> rhs.
 */
package com.fenvetra.eclipse.paclet.develop.exprmodel;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;

public class ExprModelUtilities {

	/**
	 * True for a Rule or RuleDelayed with two parts.
	 */
	public static boolean isValidRule(MExpr e) {
		return (e.head().sameQ(MExpr.RULEexpr) || e.head().sameQ(MExpr.RULEDELAYEDexpr)) && e.length() == 2;
	}

	public static MNormal makeRule(MExpr lhs, MExpr rhs) {
		return new MNormal(MExpr.RULEexpr, lhs, rhs);
	}

	public static MNormal makeRule(MExpr lhs, String rhs) {
		// The string is wrapped as an MString, so the right side is written as a string, e.g. Name
		// -> "x".
		return new MNormal(MExpr.RULEexpr, lhs, new MString(rhs));
	}
}
