package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.Stack;

public abstract class ParentVisitor implements MExprVisitor {
	Stack /** ParentHolder */ fParentStack = new Stack();

	/**
	 * Fetch the parent MExpr and argument position of the current expression,
	 * which is only valid within visitNormal().  distance specifies how
	 * far up the parent chain to go, 1 is the immediate parent, 2 is the
	 * grandparent, etc.
	 */
	ParentHolder getParent( int dist ) {
		int len = fParentStack.size();
		if( dist > len ) {
			return null;
		}
		// The top of the stack is the nearest parent, so dist 1 reads index len-1, and dist must
		// be at least 1.
		return (ParentHolder) fParentStack.get(len-dist);
	}
	
	/**
	 * Fetch the non-paren parent (traversing up the tree past parentheses).
	 * This may return null when the parent chain reaches the root and
	 * all nodes on the way were parentheses.
	 */
	ParentHolder getParentNoParen() {
		return getParentImpl(false);
	}
	
	/**
	 * Fetch the parent node which could include PARENexpr
	 */
	ParentHolder getParent() {
		return getParentImpl(true);
	}
	
	private ParentHolder getParentImpl(boolean acceptParen) {
		int p = 1;
		while(true) {
			ParentHolder holder = getParent(p);
			if( holder == null ) {
				return null; // If we walked up the entire chain to the root!
			}
			if( acceptParen ) {
				return holder;
			} else {
				// Climbs past holders whose parent's head is PARENexpr.
				if( !holder.fParent.head().sameQ(MExpr.PARENexpr) ) {
					return holder;
				}
			}
			p++;
		}
	}
	

	class ParentHolder {
		MNormal fParent;
		int fArgument;
		
		ParentHolder( MNormal parent, int argument ) {
			fParent = parent;
			fArgument = argument;
		}
	}

	/**
	 * Derived class implements this method rather than
	 * visit(MNormal).  Return <b>true</b> to proceed to the next
	 * level in the tree, false to stop.
	 */
	abstract boolean visitNormal( MNormal node );
	
	
	public boolean visit(MNormal node) {
		boolean cont = visitNormal(node);
		// A false return skips the children and pushes nothing onto the stack.
		if( !cont )
			return false;
		
		// A single holder is reused for every child; fArgument changes before each visit, so a
		// stored reference does not keep its value.
		ParentHolder holder = new ParentHolder(node, 0);
		fParentStack.push(holder);
		
		// Starts at 0, so the head is visited with argument 0 and the parts follow as 1 through
		// length.
		for (int i = 0; i <= node.length(); i++ ) {
			holder.fArgument = i;
			node.part(i).accept(this);
		}
		
		// Popped after all the children so that siblings and ancestors see the correct stack.
		fParentStack.pop();
		
		return false;
	}
}
