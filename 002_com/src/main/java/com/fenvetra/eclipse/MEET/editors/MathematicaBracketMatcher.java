/*
 * Finds the partner of a bracket at the cursor so the editor can highlight the pair. match asks
 * MatchingAction.findMatchCharacterAt for the bracket offset. For a type-140 token it pairs the
 * token's two ends; otherwise MatchingAction.findMatchingChar finds the partner within the root
 * expression. fAnchor records which side of the pair the cursor's bracket is on, and getAnchor
 * reads it back after a match.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.actions.MatchingAction;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mexpr.IMExprToken;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ICharacterPairMatcher;

public class MathematicaBracketMatcher implements ICharacterPairMatcher {
	/**
	 * Updated only when a match is returned, so after a null result it keeps its previous value.
	 */
	private int fAnchor;
	
	public void clear() {
	}

	public void dispose() {
	}

	public int getAnchor() {
		return fAnchor;
	}

	public IRegion match(IDocument iDocument, int cursorOffset) {
		if (iDocument instanceof MathematicaDocument) {
			MathematicaDocument mathDoc = (MathematicaDocument)iDocument;
			try {
				int initialOffset = MatchingAction.findMatchCharacterAt(mathDoc, cursorOffset, 0);
				if (initialOffset < 0) {
					return null;
				}
				MathematicaSourceModel model = mathDoc.getSourceModel();
				if(model==null)
					return null;
				IMExprToken tok = model.getTokenForOffset(initialOffset);
				if (tok != null && tok.getType() == 140) {
					int otherPos = 0;
					// Only the two ends of a type-140 token count. At the start, the returned
					// region begins at charEnd - 1; at charEnd it begins at charStart. The length
					// of 2 covers a two-character delimiter there.
					if (initialOffset == tok.getCharStart()) {
						// should be a '(' at the start
						otherPos = tok.getCharEnd() - 1;
						fAnchor = ICharacterPairMatcher.LEFT;
					} else if(initialOffset == tok.getCharEnd()){
						//if its the end ')' then we want to highlight how far to the left we are
						otherPos = tok.getCharStart();
						fAnchor = ICharacterPairMatcher.RIGHT;
					} else {
						//don't do anything if we are anywhere between the starting and ending character
						return null;
					}
					return new Region(otherPos, 2);
				}
				if(model==null)
					return null;
				Expression rootExpr = model.getRootExpressionForOffset(initialOffset);
				if (rootExpr == null) {
					return null;
				}
				int matchingPosition = MatchingAction.findMatchingChar(mathDoc, initialOffset, mathDoc.getChar(initialOffset), rootExpr);
				
				int regionStart = Math.min(initialOffset, matchingPosition);
				int regionEnd = Math.max(initialOffset, matchingPosition);
				// Example: brackets at 3 and 9 with the cursor at 10 give the region (3, 7) with
				// anchor RIGHT, because the later bracket lies at or before the cursor.
				fAnchor = (regionEnd <= cursorOffset) ? ICharacterPairMatcher.RIGHT : ICharacterPairMatcher.LEFT;
				return new Region(regionStart, (regionEnd - regionStart) + 1);
				
			} catch (BadLocationException e) {
				// A bad offset is logged as a warning, and no match is reported.
				MEETPlugin.log(IStatus.WARNING, "Problem while matching Brackets", e);
			}
		}
		return null;
	}

	
}
