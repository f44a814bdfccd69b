package com.fenvetra.mexpr.structural;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

/**
 * Static helpers returning changed copies of an expression; the argument is not changed.
 */
public class MExprStructure {

	/**
	 * A copy of e with part pos (1-based) replaced by part, as the Mathematica ReplacePart.
	 */
	public static MExpr replaceElement(MExpr e, int pos, MExpr part) {
		// A pos outside 1..length matches no part, so the result holds the same parts as e.
		MNormal res = new MNormal(e.head());
		for (int i = 1; i <= e.length(); i++) {
			res.append((i == pos) ? part : e.part(i));
		}
		return res;
	}

	/**
	 * A copy of e without part pos (1-based), as the Mathematica Drop[e, {pos}].
	 */
	public static MExpr dropElement(MExpr e, int pos) {
		// A pos outside 1..length drops nothing, so the result holds every part of e.
		MNormal res = new MNormal(e.head());
		for (int i = 1; i <= e.length(); i++) {
			if (i != pos) {
				res.append(e.part(i));
			}
		}
		return res;
	}
}
