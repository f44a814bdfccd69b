package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A typeset (linear syntax box) atom such as <code>\!\(x\^2\)</code>, kept as its source text.
 */
public class MTypeset extends MExpr {

	/**
	 * Its own head, shared by all typeset atoms and not among the MExpr constants. atomQ is true,
	 * but no other xxxQ test is.
	 */
	static final MSymbol TYPESEThead = new MSymbol("Typeset");

	String fText;

	public MTypeset(String text) {
		fText = text;
	}

	public MExpr head() {
		return TYPESEThead;
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}

	public boolean sameQ(MExpr e) {
		// Compared by text as written, so typesets that differ only in spacing are not sameQ.
		return (e instanceof MTypeset) && fText.equals(((MTypeset) e).fText);
	}

	public boolean sameQ(MExpr e, int depth) {
		return (depth <= 0) || sameQ(e);
	}

	/**
	 * The linear syntax text as written.
	 */
	public String toString() {
		return fText;
	}
}
