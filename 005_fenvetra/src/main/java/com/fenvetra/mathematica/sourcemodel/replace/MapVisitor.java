package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.utilities.Structural;
import com.fenvetra.mexpr.visitors.MExprVisitor;

public abstract class MapVisitor implements MExprVisitor {
	/**
	 * Result of the most recent visit, read by the caller after accept() returns.
	 */
	MExpr fResult = null;
	
	public MExpr getExpr() {
		return fResult;
	}
	
	/**
	 * Called to process a single node.  This may just return the
	 * MExpr node passed in, but a non-null value must always be
	 * returned.
	 */
	abstract MExpr processAtom( MExpr node );
	
	/**
	 * Called before the subexpressions of a normal node are visited.
	 * Returning anything other than <i>node</i> uses that result and
	 * skips the subexpressions.
	 */
	abstract MExpr processNormalPre( MExpr node );
	
	/**
	 * Called to process a mNormal node once all its subexpressions
	 * have been processed.  This is called even if this node didn't
	 * change (in which case the <b>unchanged</b> flag will be true).
	 * 
	 * @return the transformed expression, which may be <i>node</i>,
	 * otherwise may not be null.
	 */
	abstract MExpr processNormalPost( MExpr node, boolean unchanged );
	
	public boolean visit(MNormal node) {
		fResult = processNormalPre(node);
		// This is an identity check, so even an equal copy skips the children.
		if( fResult != node )
			return false;
		
		// Lazily create the copy only if necessary
		MNormal newNormal = null;
		MExpr head = node.head();
		head.accept(this);
		// A changed head starts the copy, and every argument is then appended to it.
		if( fResult != head ) {
			newNormal = new MNormal(fResult);
		}
		
		// Apply the map method to the arguments, if any of them return
		// a new value, then this function should also return a new MNormal.
		for( int i = 1; i <= node.length(); i++ ) {
			MExpr part = node.part(i);
			part.accept(this);
			// Once a copy exists, every later part must be appended, changed or not, to keep the
			// arguments in order.
			if( newNormal != null ) {
				// have copy already, just append, which may include the same
				// expr (fResult could == node.part(i) at this point)
				newNormal.append(fResult);
			} else if( fResult != part ) {
				// return new expression which starts the same but now includes a 
				// different expr at position i
				newNormal = Structural.copyTo(node, i, fResult );
			}
		}
		
		if( newNormal == null ) {
			// Give the derived class a chance to change this even if none
			// of its subexpressions did.
			fResult = processNormalPost( node, true );
		} else {
			fResult = processNormalPost( newNormal, false );
		}
		
		// The children were visited by hand above, so false keeps them from being visited again.
		return false;
	}
	
	/**
	 * All atom types go through processAtom, which must never return null.
	 */
	public void visit(MInteger node) {
		fResult = processAtom(node);
	}

	public void visit(MString node) {
		fResult = processAtom(node);
	}

	public void visit(MReal node) {
		fResult = processAtom(node);
	}

	public void visit(MSymbol node) {
		fResult = processAtom(node);
	}

	public void visit(MTypeset node) {
		fResult = processAtom(node);
	}
}
