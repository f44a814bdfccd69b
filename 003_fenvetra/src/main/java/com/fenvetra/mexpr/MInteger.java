package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * An integer atom, kept as its digits (for example <code>42</code> or <code>-7</code>).
 */
public class MInteger extends MExpr {

	String fText;

	public MInteger(String text) {
		fText = text;
	}

	/**
	 * The digits of the integer.
	 */
	public String getIntegerData() {
		return fText;
	}

	public MExpr head() {
		return INTEGERexpr;
	}

	public boolean integerQ() {
		return true;
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}

	public boolean sameQ(MExpr e) {
		// Compared by digits, so 42 and 042 are not sameQ, and no MInteger is sameQ to an MReal of
		// equal value.
		return (e instanceof MInteger) && fText.equals(((MInteger) e).fText);
	}

	public boolean sameQ(MExpr e, int depth) {
		// An atom has no deeper level, so any positive depth compares the whole value.
		return (depth <= 0) || sameQ(e);
	}

	public String toString() {
		return fText;
	}
}
