/*
 * Offers a quick assist that links every occurrence of the symbol under the caret so that editing
 * one edits them all. The factory finds the symbol region at the offset, reads its text and asks
 * the document's source model for that symbol's positions. It wraps the positions in a proposal.
 * When the proposal is applied, it converts them to offsets and lengths and hands them to the base
 * class's linked-model setup.
 */
package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDocumentUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;

public class RenameSymbolInFileCompletionFactory implements IQuickAssistFactory {
	
	class RenameSymbolInFileCompletionProposal extends QuickAssistCompletionProposal {

		
		/**
		 * Each element is an int array read as {start, end} with an inclusive end; apply
		 * overwrites the second slot in place with a length.
		 */
		private List positions_;

		public RenameSymbolInFileCompletionProposal(ITextViewer viewer, String label, List positions) {
			super(viewer, label);
			this.positions_ = positions;
		}

		public void apply(IDocument document) {
			try {
				// turn each {start, end} pair into {start, length}
				Iterator iter = this.positions_.iterator();
				while(iter.hasNext()) {
					int[] currPos = (int[]) iter.next();
					// The end is inclusive, so {10, 14} becomes {10, 5}, which covers offsets 10
					// through 14.
					currPos[1] = currPos[1] - currPos[0] + 1;
				}
				
				List groupList = new ArrayList();
				// All occurrences go into one group, which is what makes them change together.
				groupList.add(createLinkedPositionGroup(document, this.positions_));

				setupLinkedModel(groupList, document);
				
				
			} catch (Exception e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}
	}

	public List createProposalsIfApplicable(ITextViewer viewer, int offset, MathematicaDocument doc, IResource resource) {
		
		List retVal = new ArrayList();
		
		IRegion reg = MathematicaDocumentUtils.getMathematicaSymbolRegionAtOffset(doc, offset);

		if(reg == null) return retVal;
		
		// An empty symbol region yields no proposal.
		if(reg.getLength() >= 1) {
			try {
				String symbol = doc.get(reg.getOffset(), reg.getLength());
				
				List positions = doc.getSourceModel().getSymbolPositions(symbol);
				
				// The assist is offered only when the source model reports at least one
				// occurrence.
				if(positions.size() > 0) {
					retVal.add(new RenameSymbolInFileCompletionProposal(viewer, "Rename symbol in file", positions));
				}
				
				

			} catch (BadLocationException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}

		
		return retVal;
	}

}
