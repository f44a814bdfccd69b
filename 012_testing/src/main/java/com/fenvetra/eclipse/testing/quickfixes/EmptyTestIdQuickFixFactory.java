/*
 * Offers a "Fill in TestID" quick fix when the cursor offset lies on a semantic warning marker for
 * an empty test ID. When such a marker is found, the factory returns one inner proposal that holds
 * the viewer, document, offset and resource, and applying it hands them to
 * TestIdQuickFixUtils.handleEmptyTestId.
 */
package com.fenvetra.eclipse.testing.quickfixes;

import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickFixCompletionProposal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public class EmptyTestIdQuickFixFactory implements IQuickAssistFactory {

	public List createProposalsIfApplicable(ITextViewer textViewer,
											int offset,
											MathematicaDocument document,
											IResource resource) {
		List retVal = new ArrayList();
		String markerType = "com.fenvetra.eclipse.MEET.SemanticWarningMarker";
		String attributeName = "com.fenvetra.eclipse.MEET.warningIDs";
		String attributeValue = "com.fenvetra.eclipse.MEET.warnings.tests.EmptyTestId";
		// A marker must match all three strings (type, the warningIDs attribute and its
		// empty-test-ID value); if none matches, the list stays empty and no proposal is shown.
		IMarker marker = QuickFixCompletionProposal.findMarkerForOffset(resource,
																			  offset,
																			  markerType,
																			  attributeName,
																			  attributeValue);
		if (marker != null) {
			retVal.add(new EmptyTestIdQuickFix(textViewer, document, offset, resource));
		}
		return retVal;
	}

	class EmptyTestIdQuickFix extends QuickFixCompletionProposal {

		private MathematicaDocument document_;
		private int offset_;
		private IResource resource_;

		public EmptyTestIdQuickFix(ITextViewer textViewer,
																	MathematicaDocument document,
																	int offset,
																	IResource resource) {
			super(textViewer, "Fill in TestID");
			document_ = document;
			offset_ = offset;
			resource_ = resource;
		}

		/**
		 * Edits the stored MathematicaDocument at the stored offset and ignores the IDocument
		 * argument, because handleEmptyTestId reads that document's source model.
		 */
		public void apply(IDocument document) {
			TestIdQuickFixUtils.handleEmptyTestId(resource_, document_, offset_);
		}
	}
}
