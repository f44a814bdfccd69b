/*
 * Provides a source model with no content. Every query returns zero, false, null, an empty string,
 * a zero range, a zero-length region or an immutable empty collection. Every edit, reparse, visit
 * and listener call is ignored.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import com.fenvetra.mexpr.IMExprToken;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class EmptySourceModel extends MathematicaSourceModel {

	/**
	 * A single shared two-element array, initially [0,0], returned as the range by both
	 * findFullFormRange and getPositionForRule.
	 */
	private static int[] EMPTY = new int[2];
	
	public void addDocumentEvent(SourceBufferChangeEvent e) {
		// ignore
	}

	public ModelRegion checkVars(int offset, int length) {
		// A zero-length region at offset 0 with the redraw flag cleared.
		return new ModelRegion(0, 0, false);
	}

	public int endPositionFromTokenIndex(MExpr node) {
		return 0;
	}

	public int[] findFullFormRange(MExpr mTerm) {
		return EMPTY;
	}

	public int findPreviousComma(MExpr node) {
		return 0;
	}

	int findRootExpressionAtPosition(int pos) {
		return 0;
	}

	public void forceReparse(boolean flag) {
	}

	public List getAllComments() {
		// Collections.EMPTY_LIST is immutable, so adding to a list returned here throws
		// UnsupportedOperationException. The same holds for the other empty collections.
		return Collections.EMPTY_LIST;
	}

	public Set getAllSymbols() {
		return Collections.EMPTY_SET;
	}

	public String getContents() {
		return "";
	}

	public Collection getErrors() {
		return Collections.EMPTY_LIST;
	}

	public Expression getExpressionForOffset(int offset) {
		// Returns null rather than an empty Expression, so callers must check the result before
		// using it; the same applies to the root-expression and token lookups.
		return null;
	}

	public int getMaximumOffsetFromRoot(int offset) {
		return 0;
	}

	public int getMinimumOffsetFromRoot(int offset) {
		return 0;
	}

	public List getPackage() {
		return Collections.EMPTY_LIST;
	}

	public int[] getPositionForRule(String namespace, String name) {
		return EMPTY;
	}

	public Expression getRootExpressionForOffset(int offset) {
		return null;
	}

	public List getSymbolPositions(String contextName) {
		return Collections.EMPTY_LIST;
	}

	public String getText(int offset, int length) {
		// Any offset and length, including out-of-range ones, yields the empty string instead of
		// an exception.
		return "";
	}

	public IMExprToken getToken(int index) {
		return null;
	}

	public IMExprToken getTokenForOffset(int offset) {
		return null;
	}

	public int getTokenIndexForOffset(int offset) {
		return 0;
	}

	protected int indexFromTokenIndex(MSymbol node) {
		return 0;
	}

	public boolean isMultiArgVariable(MSymbol symbol) {
		return false;
	}

	public boolean isPackage() {
		return false;
	}

	public boolean isRegionAtSymbol(int offset, int i) {
		return false;
	}

	public void replace(int offset, int length, String text) {
	}

	public void set(String contents) {
	}

	public int startPositionFromTokenIndex(MExpr node) {
		return 0;
	}

	protected String textFromTokenIndex(MSymbol node) {
		return "";
	}

	protected IMExprToken tokenFromTokenIndex(MSymbol node) {
		return null;
	}

	public void visitRootExpression(MExprVisitor visitor) {
	}

	public void visitRootExpressionsBetween(MExprVisitor visitor, int minPos, int maxPos) {
	}

	public List getAllExpressionsWithHead(String head) {
		return Collections.EMPTY_LIST;
	}

	public List getAllRootExpressions() {
		return Collections.EMPTY_LIST;
	}

	public List getAllSetDelayed() {
		return Collections.EMPTY_LIST;
	}

	public void bufferChanged(SourceBufferChangeEvent e) {
	}

	/**
	 * The listener is not stored, so this model never delivers a model change event to anyone.
	 */
	public void addChangeEventListener(SourceModelChangeEventListener l) {
	}

	public void removeChangeEventListener(SourceModelChangeEventListener l) {
	}

	public List getAllExpressionsWith(ModelElementPredicate pred) {
		return Collections.EMPTY_LIST;
	}

	public int fixOffset(int pos) {
		return 0;
	}

	protected void fireEvent(ModelChangeEvent e) {
	}

	public List getAllExpressionsWithHead(String head, boolean uppercase) {
		return Collections.EMPTY_LIST;
	}

	public int getLineOfOffset(int offset) {
		return 0;
	}

	public List getLocalVariables() {
		return Collections.EMPTY_LIST;
	}

	public void checkMSymbol(MSymbol node) {
	}

}
