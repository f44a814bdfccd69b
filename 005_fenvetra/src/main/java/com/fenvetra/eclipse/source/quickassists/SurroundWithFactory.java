/*
 * When the viewer has a non-empty selection, offers two quick assists: one wraps the selection in
 * braces and the other wraps it as the argument of a placeholder head, giving Head[...]. Each
 * proposal keeps the selection's start and exclusive end offsets. Its apply replaces that text in
 * a single edit and then registers linked positions through the base class, so the inserted
 * delimiters or the head can be retyped at once.
 */
package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;

public class SurroundWithFactory implements IQuickAssistFactory {

	public List createProposalsIfApplicable(ITextViewer viewer, int offset, MathematicaDocument doc, IResource resource) {
		
		List retVal = new ArrayList();
		
		Point selectedRange = viewer.getSelectedRange();
		
		// A zero-length selection (a bare caret) produces an empty list.
		if(selectedRange.y > 0) {
			// The end is exclusive: a selection with x = 20 and y = 5 covers offsets 20 to 24, and
			// 25 is passed as the end.
			retVal.add(new SurroundWith(viewer, selectedRange.x, selectedRange.x + selectedRange.y, doc));
			retVal.add(new SurroundWithExpression(viewer, selectedRange.x, selectedRange.x + selectedRange.y, doc));
		} else {
			return retVal;
		}
		
		return retVal;
	}

	class SurroundWith extends QuickAssistCompletionProposal {

		private int fStartOffset;
		private int fEndOffset;

		public void apply(IDocument document) {
			try {
				String selectedText = document.get(fStartOffset, fEndOffset - fStartOffset);
				String cellStartStr = "{";
				String cellEndStr = "}";
				String newText = cellStartStr + selectedText + cellEndStr;
				
				document.replace(fStartOffset, fEndOffset - fStartOffset, newText);
				
				
				// create linked mode links around the inserted braces
				List groupList = new ArrayList();
				
				List posList = new ArrayList();
				posList.add(new int[] { fStartOffset, 1 });
				groupList.add(createLinkedPositionGroup(document, posList));
				
				posList = new ArrayList();
				// Inserting "{" shifts the selected text right by one, so the closing brace lands
				// at the old end plus one: selection 20..24 becomes "{" at 20, the text at 21..25
				// and "}" at 26.
				posList.add(new int[] { fEndOffset + 1, 1 });
				groupList.add(createLinkedPositionGroup(document, posList));

				// Each brace sits in its own group, so the two braces are edited independently
				// instead of mirroring each other.
				setupLinkedModel(groupList, document);
			} catch (BadLocationException e) {
				MEETPlugin.log(IStatus.ERROR, "Problem in SurroundWith QuickFix", e);
			}
		}
		
		public SurroundWith(ITextViewer viewer, int startOffset, int endOffset, MathematicaDocument doc) {
			super(viewer, "Surround with {...}");
			fStartOffset = startOffset;
			fEndOffset = endOffset;
		}
	}
	
	class SurroundWithExpression extends QuickAssistCompletionProposal {

		private int fStartOffset;
		private int fEndOffset;

		public void apply(IDocument document) {
			try {
				String selectedText = document.get(fStartOffset, fEndOffset - fStartOffset);
				String cellStartStr = "Head";
				String cellEndStr = "]"; 
				// For example, a selection "x+1" becomes "Head[x+1]".
				String newText = cellStartStr + "[" + selectedText + cellEndStr;
				
				document.replace(fStartOffset, fEndOffset - fStartOffset, newText);
				
				
				// create a linked mode link around the placeholder head
				List groupList = new ArrayList();
				
				List posList = new ArrayList();
				// The linked position spans the four characters of "Head" at the old start offset,
				// so typing replaces the placeholder head.
				posList.add(new int[] { fStartOffset, cellStartStr.length() });
				groupList.add(createLinkedPositionGroup(document, posList));

				setupLinkedModel(groupList, document);
			} catch (BadLocationException e) {
				MEETPlugin.log(IStatus.ERROR, "Problem in SurroundWithExpression QuickFix", e);
			}
		}
		
		public SurroundWithExpression(ITextViewer viewer, int startOffset, int endOffset, MathematicaDocument doc) {
			super(viewer, "Surround with expression");
			fStartOffset = startOffset;
			fEndOffset = endOffset;
		}
	}
}
