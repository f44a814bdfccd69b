package com.fenvetra.mexpr.utilities;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

/**
 * Removes a wrapper head throughout an expression: with the head Parenthesis,
 * <code>f[(a), ((b))]</code> becomes <code>f[a, b]</code>. Only wrappers with exactly one part
 * are removed.
 */
public class StripByHead {

	MExpr fHead;

	public StripByHead(MExpr head) {
		fHead = head;
	}

	/**
	 * The expression without the wrappers; parts that have none are kept as they are, so an
	 * expression without any comes back unchanged.
	 */
	public MExpr strip(MExpr e) {
		if (!(e instanceof MNormal)) {
			return e;
		}
		// A one-part wrapper is replaced by its stripped part, so ((b)) goes in one call. Wrappers
		// of any other length are kept and searched inside.
		if (e.length() == 1 && e.head().sameQ(fHead)) {
			return strip(e.part(1));
		}
		MExpr h = strip(e.head());
		// Identity tests show whether anything changed. If nothing did, e itself is returned, so
		// untouched subtrees are shared.
		boolean changed = (h != e.head());
		MExpr[] parts = new MExpr[e.length()];
		for (int i = 1; i <= e.length(); i++) {
			parts[i - 1] = strip(e.part(i));
			changed |= (parts[i - 1] != e.part(i));
		}
		if (!changed) {
			return e;
		}
		MNormal res = new MNormal(h, parts);
		// The rebuilt node keeps the character range of e.
		res.setCharStart(e.getCharStart());
		res.setCharEnd(e.getCharEnd());
		return res;
	}
}
