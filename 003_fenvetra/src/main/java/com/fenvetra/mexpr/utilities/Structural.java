package com.fenvetra.mexpr.utilities;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

/**
 * Static helpers for building normal expressions from the parts of others.
 */
public class Structural {

	/**
	 * A new expression with the head of e and its parts 1..n.
	 */
	public static MNormal copyTo(MNormal e, int n) {
		// n below 1 gives the head with no parts.
		MNormal res = new MNormal(e.head());
		appendElems(e, 1, n, res);
		return res;
	}

	/**
	 * A new expression with the head of e, its parts 1..i-1 and then part; the caller appends
	 * whatever follows.
	 */
	public static MNormal copyTo(MNormal e, int i, MExpr part) {
		// With i = 3 the result holds parts 1 and 2 of e and then part.
		MNormal res = copyTo(e, i - 1);
		res.append(part);
		return res;
	}

	/**
	 * Appends the parts from..to of source to dest.
	 */
	public static void appendElems(MNormal source, int from, int to, MNormal dest) {
		// from greater than to appends nothing.
		for (int i = from; i <= to; i++) {
			dest.append(source.part(i));
		}
	}
}
