package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A real number atom, kept as it was written (for example <code>1.5</code>,
 * <code>2.*^-3</code> or <code>1.5`20</code>).
 */
public class MReal extends MExpr {

	String fText;

	public MReal(String text) {
		fText = text;
	}

	public MExpr head() {
		return REALexpr;
	}

	public boolean realQ() {
		return true;
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}

	public boolean sameQ(MExpr e) {
		// Compared by text, so 1.5 and 1.50 are not sameQ, though MNormal.sort orders them by
		// value.
		return (e instanceof MReal) && fText.equals(((MReal) e).fText);
	}

	public boolean sameQ(MExpr e, int depth) {
		return (depth <= 0) || sameQ(e);
	}

	public String toString() {
		return fText;
	}
}
