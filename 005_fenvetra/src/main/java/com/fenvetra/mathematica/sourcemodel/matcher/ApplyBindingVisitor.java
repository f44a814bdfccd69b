/*
 * Rebuilds an expression tree in which each symbol whose text is a key in the pattern bindings is
 * replaced by its bound expression. Each visit leaves its output in fResult, which the MNormal
 * visit reads right after visiting the head and each part to assemble a new MNormal, while other
 * leaves pass through unchanged.
 */
package com.fenvetra.mathematica.sourcemodel.matcher;

import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.PatternBindings;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.Map;

public class ApplyBindingVisitor implements MExprVisitor {

	
	Map fBindingMap;
	/**
	 * Null until accept is called, then holds the output of the most recently visited node.
	 */
	MExpr fResult;
	
	public ApplyBindingVisitor(PatternBindings bindings) {
		fBindingMap = bindings.getBindings();
		fResult = null;
	}
	public MExpr getExpr() { return fResult; }
	
	public boolean visit(MNormal node) {
		MExpr head = node.getHead();
		// fResult is overwritten by every child visit, so it must be read before the next accept
		// call.
		head.accept(this);
		MNormal res = new MNormal(fResult);
		for( int i=1;i<=node.length();i++) {
			node.part(i).accept(this);
			res.append(fResult);
		}
	
		fResult = res;
		// The head and parts were already visited explicitly above.
		return false;
	}

	public void visit(MInteger node) {
		fResult = node;
	}
	
	public void visit(MString node) {
		fResult = node;
	}	
	
	public void visit(MReal node) {
		fResult = node;
	}	
	
	// Symbols bound by the pattern are replaced by their captured expression
	public void visit(MSymbol node) {
		fResult = node;
		// Keyed by the symbol's toString text, so with x bound to 2, f[x, x] becomes f[2, 2].
		MExpr test = (MExpr) fBindingMap.get(node.toString());
		
		if( test != null)
			fResult = test;
		
	}
	
	public void visit(MTypeset node) {
		fResult = node;		
	}

	
	
}
