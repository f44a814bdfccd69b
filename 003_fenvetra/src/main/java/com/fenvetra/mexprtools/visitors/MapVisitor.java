package com.fenvetra.mexprtools.visitors;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A visitor that maps an expression bottom-up, as the Mathematica MapAll: every atom goes
 * through <code>processAtom</code>, every normal expression through
 * <code>processNormalPre</code> before and <code>processNormalPost</code> after its head and
 * parts. The result of the last node visited is in <code>fResult</code>.
 */
public abstract class MapVisitor implements MExprVisitor {

	/**
	 * The result of the node visited last.
	 */
	protected MExpr fResult = null;

	/**
	 * Called before the head and parts of e are visited.
	 * @return e to go on into the head and parts; anything else is the result for e, and the
	 * head and parts are skipped.
	 */
	public abstract MExpr processNormalPre(MNormal e);

	/**
	 * Called after the head and parts of e have been visited.
	 * @param e The expression.
	 * @param transformed e with the results for its head and parts, or e itself when all of
	 * them were returned unchanged.
	 * @return the result for e.
	 */
	public abstract MExpr processNormalPost(MNormal e, MNormal transformed);

	/**
	 * @return the result for the atom e.
	 */
	public abstract MExpr processAtom(MExpr e);

	/**
	 * The head is visited first, then the parts in order 1..length, each leaving its result in
	 * fResult. The comparison is by identity, so a pre result that equals e but is another object
	 * still counts as a replacement and skips the children.
	 */
	public boolean visit(MNormal e) {
		MExpr pre = processNormalPre(e);
		if (pre != e) {
			fResult = pre;
			return false;
		}
		MExpr head = e.head();
		// Preset to the node itself, so a node whose accept sets no result stands unchanged.
		fResult = head;
		head.accept(this);
		// Read at once, before the next child's visit overwrites fResult.
		MExpr newHead = fResult;
		MExpr[] parts = new MExpr[e.length()];
		// Identity comparisons: a new MNormal is built only when some child came back as a
		// different object, so unchanged subtrees stay shared.
		boolean changed = (newHead != head);
		for (int i = 1; i <= e.length(); i++) {
			MExpr part = e.part(i);
			fResult = part;
			part.accept(this);
			// e.part is 1-based, the array 0-based.
			parts[i - 1] = fResult;
			changed |= (fResult != part);
		}
		MNormal transformed = changed ? new MNormal(newHead, parts) : e;
		fResult = processNormalPost(e, transformed);
		return false;
	}

	public void visit(MInteger e) {
		fResult = processAtom(e);
	}

	public void visit(MReal e) {
		fResult = processAtom(e);
	}

	public void visit(MString e) {
		fResult = processAtom(e);
	}

	public void visit(MSymbol e) {
		fResult = processAtom(e);
	}

	public void visit(MTypeset e) {
		fResult = processAtom(e);
	}
}
