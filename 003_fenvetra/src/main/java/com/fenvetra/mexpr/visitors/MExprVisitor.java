package com.fenvetra.mexpr.visitors;

import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;

/**
 * Visitor over <code>MExpr</code> trees. <code>MExpr.accept</code> calls the matching
 * <code>visit</code>; for an <code>MNormal</code> a true result makes accept go on with the head
 * and then the parts 1..length, false stops there. <code>MOperator</code> nodes come to
 * <code>visit(MSymbol)</code>.
 */
public interface MExprVisitor {

	/**
	 * This is the only visit with a result. False keeps accept from going into the head and parts
	 * of e.
	 */
	public boolean visit(MNormal e);

	public void visit(MInteger e);

	public void visit(MString e);

	public void visit(MReal e);

	public void visit(MSymbol e);

	public void visit(MTypeset e);
}
