/*
 * Matches a normal expression whose pattern has two sequence slots, at argument positions left and
 * right, with fixed patterns before, between and after them. The constructor wraps the two slots
 * in MonoSequence objects and processes the other arguments. Matching first fixes the leading
 * arguments, then scans for a position where the middle block fits. It hands the stretches before
 * and after that block to the two sequence objects and finally matches the trailing arguments.
 */
package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;

/**
 * Handles patterns applied to multiple patterns that cover possible sequence patterns.
 */
public class BinarySequencePattern extends MExprPattern {

	/**
	 * left and right are 1-based argument positions of the sequence slots, and the span arithmetic
	 * in matchPattern assumes left is below right.
	 */
	public BinarySequencePattern(Matcher m, MExpr expr, int left, int right) throws PatternCreateException {
        int len=expr.length();
		boolean zeroAllowedLeft=false;
		boolean zeroAllowedRight=false;

        MNormal ef=new MNormal(m.processPattern(expr.head()));
        MExpr ei=null;
		for (int i=1; i<=len; i++) {
			ei=expr.part(i);

			if (i==left) {
				zeroAllowedLeft=PatternFactory.isZeroLenSequence(ei);
				fSeqPatternLeft=new MonoSequence(m,ei);
				ei=fSeqPatternLeft;
			} else if (i==right) {
				zeroAllowedRight=PatternFactory.isZeroLenSequence(ei);
				fSeqPatternRight=new MonoSequence(m,ei);
				ei=fSeqPatternRight;
			} else {
				ei=m.processPattern(ei);
			}
			ef.append(ei);
        }
		// When the left slot yields a symbol head, that head is kept so the start scan can skip
		// positions whose head differs.
		ei=expr.part(left);
		MExpr h=null;
		if (PatternFactory.isPatternObject(ei)) {
			h=PatternFactory.getSingleBlankHead(ei);
		} else {
			h=ei.head();
			if (!(h instanceof MSymbol)) h=null;
		}
		fFirstPatternHead=h;
		fMatcher=m;
        fPattern=ef;
		fZeroAllowedLeft=zeroAllowedLeft;
		fZeroAllowedRight=zeroAllowedRight;
		fPosLeft=left;
		fPosRight=right;
	}

	public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
		//  first match all exprs not covered by varlen patterns
		int lenExpr=expr.length();
		int lenPatt=fPattern.length();
		int pattTest=lenPatt;
		// pattTest is the fewest arguments the expression may have. For f[a__, b, c___] there are
		// 3 parts and only c___ may be empty, so at least 2 arguments are needed.
		if (fZeroAllowedLeft) pattTest--;
		if (fZeroAllowedRight) pattTest--;

		if (lenExpr<pattTest) return null;

		int start=fPosLeft;
		if (!fZeroAllowedLeft) start++;

		for (int i=0; i<fPosLeft; i++) {
			if (fMatcher.matchRecursive(expr.part(i), fPattern.part(i), bindings)==null) return null;
		}
		int lenEnd=lenPatt-fPosRight;		//  len after
		int lenMid=fPosRight-fPosLeft-1;	//  len in between left and right patterns
		// end is the last start for the middle block that still leaves room for the trailing
		// patterns, less one when the right slot needs an argument. With 6 arguments, left 1,
		// right 3 and lenPatt 4: end is 6-1-1+1=5, or 4.
		int end=lenExpr-lenEnd-lenMid+1;	//  end position at max
		if (!fZeroAllowedRight) end--;

		//  look for a good start
		int matchPos=-1;
		int bindingMark=bindings.getMark();

		for (int i=start; i<=end; i++) {
			if (fFirstPatternHead!=null) {
				MExpr ei=expr.part(i).head();
				if (!fFirstPatternHead.sameQ(ei)) continue;
			}

			//  try out this spot
			if (tryMatchExprs(expr,i,bindings)) {
				matchPos=i;
				break;
			} else {
				bindings.clearToMark(bindingMark);
			}
		}

		//  see if match failed
		if (matchPos==-1) return null;

		//  now match left pattern
		if (fSeqPatternLeft.matchPattern(expr, bindings, fPosLeft, matchPos-1)==null) return null;

		//  now match right pattern
		int startPos=matchPos+lenMid;
		// The right slot runs from just after the middle block to just before the trailing
		// patterns. endPos is then advanced once for each trailing pattern.
		int endPos=lenExpr-lenEnd;

		if (fSeqPatternRight.matchPattern(expr, bindings, startPos, endPos)==null) {
			return null;
		}

		//  match the patterns after the right sequence
		int pos=fPosRight+1;
		for (int i=pos; i<=lenPatt; i++) {
			MExpr patti=fPattern.part(i);
			MExpr ei=expr.part(++endPos);
			if (fMatcher.matchRecursive(ei, patti, bindings)==null) {
				return null;
			}
		}
        return expr;
	}

	boolean tryMatchExprs(MExpr expr, int start, PatternBindings bindings) {
		int pos=start;
		for (int i=fPosLeft+1; i<fPosRight; i++) {
			MExpr ei=expr.part(pos);
			MExpr patti=fPattern.part(i);
			if (fMatcher.matchRecursive(ei, patti, bindings)==null) return false;
			pos++;
		}
		return true;
	}
	
    public String toString() {
        return "<SequencePattern| " + fPattern + " >";
    }

    //  convenience data
	Matcher fMatcher;
	MExpr fPattern;
	boolean fZeroAllowedLeft, fZeroAllowedRight;
	MExpr fFirstPatternHead;
	int fPosLeft, fPosRight;
	MonoSequence fSeqPatternLeft, fSeqPatternRight;
}
