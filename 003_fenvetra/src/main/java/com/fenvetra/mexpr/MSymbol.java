package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A symbol atom such as <code>x</code>, <code>Plot</code> or <code>System`Plot</code>.
 */
public class MSymbol extends MExpr {

	String fName;

	public MSymbol(String name) {
		fName = name;
	}

	/**
	 * The name as written, with any context mark.
	 */
	public String symbolName() {
		return fName;
	}

	/**
	 * Changes the name, for a symbol whose source token text changed.
	 */
	public void setSymbolName(String name) {
		fName = name;
	}

	public MExpr head() {
		return SYMBOLexpr;
	}

	public boolean symbolQ() {
		return true;
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}

	public boolean sameQ(MExpr e) {
		// Names are compared as written, so Plot and System`Plot are not sameQ.
		return (e instanceof MSymbol) && fName.equals(((MSymbol) e).fName);
	}

	public boolean sameQ(MExpr e, int depth) {
		return (depth <= 0) || sameQ(e);
	}

	public String toString() {
		return fName;
	}
}
