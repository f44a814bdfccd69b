/*
 * Turns the edits gathered by a ReplaceParentVisitor into text replacements and hands them to an
 * ITransformHandler. applyEdits first lets processParentEdits add separator edits for each parent
 * whose arguments change. It then sorts every edit by descending offset using this class's own
 * compare, so each replacement runs before any at a lower offset and those lower offsets stay
 * valid. The sorted list is kept in fProcessedEdits. getChangeLocator later walks that list back
 * to ascending order to map the edits onto positions in the rewritten text, so it needs applyEdits
 * to have run first.
 */
package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Rewriter implements Comparator {
	
	List fProcessedEdits;

	/**
	 * Orders edits by descending fOffset, so a lower offset sorts later; equal offsets, or a null
	 * argument, compare as 0.
	 */
	public int compare(Object o1, Object o2) {
		if ((o1 == null) || (o2 == null)) {
			return 0;
		}
		ReplaceEdit e1 = (ReplaceEdit)o1;
		ReplaceEdit e2 = (ReplaceEdit)o2;
		if (e1.fOffset < e2.fOffset) {
			return 1;
		}
		if (e1.fOffset == e2.fOffset) {
			return 0;
		}
		return -1;
	}
	
	public void applyEdits(ReplaceParentVisitor rpv, MathematicaSourceModel m, ITransformHandler handler) {
		List l = rpv.getEdits();
		Map parentEdits = rpv.getParentEdits();		
		processParentEdits(l, parentEdits, m);
		
		ReplaceEdit edit;
		// With descending order a replacement never moves the offsets of the edits still waiting
		// to be applied.
		Collections.sort(l, this);		
		fProcessedEdits = l;
		for (Iterator iter = l.iterator(); iter.hasNext();) {
			edit = (ReplaceEdit) iter.next();
			// Only edits with a non-negative offset and length reach the handler.
			if ((edit.fOffset > -1) && (edit.fLength > -1))
				handler.replace(edit.fOffset, edit.fLength, edit.fText);
		}		
		handler.applyTransforms();
		return;
	}
	
	/**
	 * A null or empty map adds nothing. For each parent, the argument list first adds its own
	 * edits. Operator heads other than MExpr.PACKAGEexpr and MExpr.LISTexpr then get a full-form
	 * rewrite, and every other head only has gaps between arguments removed.
	 */
	void processParentEdits(List edits, Map parentEdits, MathematicaSourceModel m) {
		if ((parentEdits == null) || (parentEdits.size() == 0)) {
			return;
		}
		for (Iterator iter = parentEdits.keySet().iterator(); iter.hasNext();) {
			Map map = new HashMap();
			MNormal parent = (MNormal) iter.next();
			ParentArgumentList pArgList = (ParentArgumentList)parentEdits.get(parent);
			pArgList.addEdits(edits);
			MExpr head = parent.head();
			if ((Object) head instanceof MOperator && !head.sameQ(MExpr.PACKAGEexpr) && !head.sameQ(MExpr.LISTexpr)) {
				fullFormSwitchEdits(edits, parent, m, pArgList);
			}
			else {
				basicEditCreate(edits, (MExpr) parent, m, pArgList);				
			}
		}
	}	
	
	void basicEditCreate(List edits, MExpr parent, MathematicaSourceModel m, ParentArgumentList pArgList) {
		int len = parent.length();
		ParentArgument pArg;
		boolean previousArgZeroLength = true;
		boolean currentArgZeroLength;
		boolean addComma;
		for (int i = 1; i <= len; i++) {
			pArg = pArgList.get(i);
			addComma = false;
			currentArgZeroLength = ((pArg != null) && pArg.fZeroLength);						
			if (i > 1) {
				// The gap before argument i is removed when argument i is zero length, or when
				// every argument before it was; a null ParentArgument counts as not zero length.
				if (currentArgZeroLength || previousArgZeroLength) {
					addComma = true;
				}
			}
			// ANDing keeps this true only while every argument so far is zero length.
			previousArgZeroLength = previousArgZeroLength && currentArgZeroLength;
			if (addComma) {				
				// For example, a previous argument ending at 5 and this one starting at 8 give an
				// edit at 6 of length 2 with empty text, which deletes the separator between them.
				int lesser = m.endPositionFromTokenIndex(parent.part(i - 1)) + 1;
				int higher = m.startPositionFromTokenIndex(parent.part(i)) - 1; 
				ReplaceEdit edit = new ReplaceEdit(lesser, higher - lesser + 1, "");
				edits.add(edit);
			}			
		}
	}
	
	/**
	 * Rewrites an operator expression into head[args] form. The text before the first argument
	 * becomes the head's string plus "[". Each gap between arguments becomes ", " or is emptied,
	 * using the same rule as basicEditCreate. The text after the last argument becomes "]".
	 */
	void fullFormSwitchEdits(List edits, MExpr parent, MathematicaSourceModel m, ParentArgumentList pArgList) {
		ReplaceEdit edit;
		int len = parent.length();
		String text = null;
		int lesser = -1;
		int higher = -1;
		boolean previousArgZeroLength = true;
		boolean currentArgZeroLength;
		boolean addComma;
		ParentArgument pArg;
		for (int i = 1; i <= len; i++) {
			pArg = pArgList.get(i);
			addComma = false;
			currentArgZeroLength = ((pArg != null) && pArg.fZeroLength);						
			if (i > 1) {
				if (currentArgZeroLength || previousArgZeroLength) {
					addComma = true;
				}
			}
			previousArgZeroLength = previousArgZeroLength && currentArgZeroLength;
			lesser = -1;
			higher = m.startPositionFromTokenIndex(parent.part(i)) - 1;
			if (i == 1) {
				lesser = m.startPositionFromTokenIndex(parent);
				text = parent.head().toString() + "[";
			} 
			else {
				lesser = m.endPositionFromTokenIndex(parent.part(i - 1)) + 1;
				text = addComma ? "": ", ";
			}
			// For a+b spanning 0..2 with arguments at 0 and 2, i=1 gives (0, 0, head+"["), a pure
			// insertion; i=2 replaces the "+" at 1 with ", "; the closing edit is (3, 0, "]").
			edit = new ReplaceEdit(lesser, higher - lesser + 1, text);
			edits.add(edit);
		}
		lesser = m.endPositionFromTokenIndex(parent.part(len)) + 1;
		higher = m.endPositionFromTokenIndex(parent);
		text = "]";
		edit = new ReplaceEdit(lesser, higher - lesser + 1, text);
		edits.add(edit);
	}	
	
	/**
	 * MExprPosition offsets hold any changes caused by processed edits.
	 */
	public MExprLocator getChangeLocator() {
		List ll = new ArrayList();		
		// For each processed edit, recalculate the new source offsets taking into consideration the length changes of the edits before it;
		ReplaceEdit rep;
		int appendedText = 0;
		// Walking backwards visits edits in ascending offset order, so appendedText holds the net
		// growth of all edits before this one. For example, (2,1,"xyz") maps to 2..5 and adds 2,
		// so a later (10,0,"ab") maps to 12..14.
		for (int i = fProcessedEdits.size() - 1; i >= 0; i--) {
			rep = (ReplaceEdit) fProcessedEdits.get(i);
			int lesser = rep.fOffset + appendedText;
			int higher = lesser + rep.fText.length();
			MExprPosition pos = new MExprPosition(lesser, higher);
			ll.add(pos);
			appendedText += rep.fText.length() - rep.fLength;
		}
		return new MExprLocator(ll);
	}
}
