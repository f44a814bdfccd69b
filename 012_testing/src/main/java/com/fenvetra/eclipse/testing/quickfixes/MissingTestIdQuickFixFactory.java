/*
 * Offers an "Add TestID" quick fix when the cursor offset lies on a semantic warning marker for a
 * missing test ID. On a match the factory returns a one-element list with an inner proposal that
 * remembers document, offset and resource. Applying it passes the source model and offset to
 * TestIdQuickFixUtils.handleMissingTestId, which appends a TestID option to the enclosing test
 * expression.
 */
package com.fenvetra.eclipse.testing.quickfixes;

import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickFixCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public class MissingTestIdQuickFixFactory implements IQuickAssistFactory {

	public List createProposalsIfApplicable(ITextViewer textViewer,
											int offset,
											MathematicaDocument document,
											IResource resource) {
		List retVal = new ArrayList();
		String markerType = "com.fenvetra.eclipse.MEET.SemanticWarningMarker";
		String attributeName = "com.fenvetra.eclipse.MEET.warningIDs";
		String attributeValue = "com.fenvetra.eclipse.meet.problems.NoTestId";
		// If no marker with this type, attribute and value covers the offset, the returned list is
		// empty and the editor shows nothing.
		IMarker marker = QuickFixCompletionProposal.findMarkerForOffset(resource,
																			  offset,
																			  markerType,
																			  attributeName,
																			  attributeValue);
		if (marker != null) {
			retVal.add(new MissingTestIdQuickFix(textViewer, document, offset, resource));
		}
		return retVal;
	}

	class MissingTestIdQuickFix extends QuickFixCompletionProposal {

		private MathematicaDocument document_;
		private int offset_;
		private IResource resource_;

		public MissingTestIdQuickFix(ITextViewer textViewer,
																	MathematicaDocument document,
																	int offset,
																	IResource resource) {
			super(textViewer, "Add TestID");
			document_ = document;
			offset_ = offset;
			resource_ = resource;
		}

		public void apply(IDocument document) {
			// The source model is read from the stored document when the fix is applied, but the
			// text is written into the IDocument Eclipse passes in.
			MathematicaSourceModel sourceModel = document_.getSourceModel();
			TestIdQuickFixUtils.handleMissingTestId(document, sourceModel, offset_, resource_);
		}
	}
}
