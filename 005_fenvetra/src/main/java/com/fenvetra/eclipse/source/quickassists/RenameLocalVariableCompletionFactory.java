/*
 * Offers a "Rename local symbol" quick assist for the symbol at the offset, limited to its
 * occurrences inside the root expression that contains the offset. The factory reads the symbol
 * text from the region found by MathematicaDocumentUtils and asks the source model for every
 * position of that name. It keeps only the positions within the root expression's range. Applying
 * the proposal turns those positions into one linked group, so typing over one occurrence edits
 * them all.
 */
package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDocumentUtils;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;

public class RenameLocalVariableCompletionFactory implements IQuickAssistFactory {

	@SuppressWarnings("unchecked")
	public List createProposalsIfApplicable(ITextViewer viewer, int offset,
			MathematicaDocument doc, IResource resource) {
		List retVal = new java.util.ArrayList();
		
		IRegion reg = MathematicaDocumentUtils.getMathematicaSymbolRegionAtOffset(doc, offset);
		if (reg == null) {
			return retVal;
		}
		try {
			String symbol = doc.get(reg.getOffset(), reg.getLength());
			Expression exp = doc.getSourceModel().getRootExpressionForOffset(offset);
			if ( exp != null ) {
				int[] sourceRangeLocal = exp.getSourceRange();
					if (reg.getLength() >= 1) {
						symbol = doc.get(reg.getOffset(), reg.getLength());
						// check to see if the symbol is local, not global
						List positions = doc.getSourceModel().getSymbolPositions(symbol);
						List positionsLocal = new java.util.ArrayList();
						if (positions.size() > 0) {
							Iterator posIter = positions.iterator();
							while (posIter.hasNext()) {
								int[] postN = (int[])posIter.next();
								// A position is kept only if both its start and its inclusive end
								// lie within the root expression's range.
								if (postN[0] >= sourceRangeLocal[0] && postN[1] <= sourceRangeLocal[1]) {
									positionsLocal.add(postN);
								}
							}
						}

						// No proposal is made when the symbol never occurs within that root
						// expression.
						if (positionsLocal.size() > 0) {
							retVal.add(new RenameLocalVariableCompletionProposal(viewer, "Rename local symbol", positionsLocal));
						}
					}
			}
		} catch (BadLocationException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		
		return retVal;
	}
	
	class RenameLocalVariableCompletionProposal extends QuickAssistCompletionProposal {

		private List positions_;
		
		public RenameLocalVariableCompletionProposal(ITextViewer viewer,
				String string, List positions) {
			super(viewer, string);
			positions_ = positions;
		}

		public void apply(IDocument document) {
			try {
				Iterator iter = positions_.iterator();
				while (iter.hasNext()) {
					int[] currPos = (int[])iter.next();
					// Converts each array in place from inclusive [start, end] to [offset,
					// length], so [5, 7] becomes [5, 3], before the same list is used to build the
					// group.
					currPos[1] = (currPos[1]-currPos[0])+1; 
				}
				java.util.List groupList = new java.util.ArrayList();
				groupList.add(createLinkedPositionGroup(document, positions_));
				setupLinkedModel(groupList, document);
			} catch (Exception e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
			
		}
		
	}

}
