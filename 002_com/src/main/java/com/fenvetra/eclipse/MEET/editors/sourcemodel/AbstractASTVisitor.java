/*
 * Adapts the expression visitor so that a subclass must decide only how normal (compound) nodes
 * are handled. Every atom visit does nothing unless it is overridden.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

public abstract class AbstractASTVisitor implements MExprVisitor {

	public abstract boolean visit(MNormal e);
	
	public void visit(MInteger e) {}
	
	public void visit(MString e) {}
	
	public void visit(MReal e) {}
	
	public void visit(MSymbol e) {}
	
	public void visit(MTypeset e) {}
	
}
