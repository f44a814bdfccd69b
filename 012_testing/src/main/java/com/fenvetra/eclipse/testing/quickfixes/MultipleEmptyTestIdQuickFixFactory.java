/*
 * Offers one "Fill in all TestIDs" proposal that fixes every empty-test-ID warning in a resource,
 * whatever the cursor offset. findAllMarkerPositions collects the start offsets of the matching
 * markers, the factory sorts them and drops repeats, and the proposal calls
 * TestIdQuickFixUtils.handleEmptyTestId for each offset in ascending order. Each edit inserts
 * text, so the proposal keeps a running delta of inserted characters and moves every later offset
 * by it.
 */
package com.fenvetra.eclipse.testing.quickfixes;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickFixCompletionProposal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public class MultipleEmptyTestIdQuickFixFactory implements IQuickAssistFactory {

	public List createProposalsIfApplicable(ITextViewer textViewer,
											int offset,
											MathematicaDocument document,
											IResource resource) {
		List retVal = new ArrayList();
		List tempMarkerPositions = findAllMarkerPositions(resource);
		// Ascending order is what makes the delta in apply correct: an edit only moves text that
		// comes after it.
		Collections.sort(tempMarkerPositions);
		int currentOffset = 0;
		List markerOffsets = new ArrayList();
		Iterator iter = tempMarkerPositions.iterator();
		while (iter.hasNext()) {
			Integer currInteger = (Integer) iter.next();
			int currMarkerPosition = currInteger.intValue();
			// An offset is kept only if it is greater than the last kept one, so several markers
			// at one position give a single edit; because the comparison starts at 0, an offset
			// must be positive to be kept.
			if (currMarkerPosition > currentOffset) {
				markerOffsets.add(currInteger);
				currentOffset = currMarkerPosition;
			}
		}
		if (markerOffsets.size() > 0) {
			retVal.add(new MultipleEmptyTestIdQuickFix(textViewer,
																				 document,
																				 markerOffsets,
																				 resource));
		}
		return retVal;
	}

	public class MultipleEmptyTestIdQuickFix extends QuickFixCompletionProposal {

		private MathematicaDocument document_;
		private List markerStartPositions_;
		private IResource resource_;

		public MultipleEmptyTestIdQuickFix(ITextViewer textViewer,
																									MathematicaDocument document,
																									List startPositions,
																									IResource resource) {
			super(textViewer, "Fill in all TestIDs");
			resource_ = resource;
			document_ = document;
			markerStartPositions_ = startPositions;
		}

		public void apply(IDocument document) {
			int delta = 0;
			if (markerStartPositions_ != null) {
				Iterator iter = markerStartPositions_.iterator();
				while(iter.hasNext()) {
					Integer currStartOffset = (Integer) iter.next();
					// Example: for offsets 10 and 40, if the first call returns 8, the second is
					// applied at 48.
					delta += TestIdQuickFixUtils.handleEmptyTestId(resource_,document_, currStartOffset.intValue() + delta);
				}
			}
		}

	}

	private List findAllMarkerPositions(IResource resource) {
		List markerStartPositions = new ArrayList();
		try {
			// Reads only markers of exactly this type, with no subtypes. A marker without
			// CHAR_START adds -1, and any exception is logged before the offsets gathered so far
			// are returned.
			IMarker[] markers = resource.findMarkers("com.fenvetra.eclipse.MEET.SemanticWarningMarker",
																							false,
																							IResource.DEPTH_ONE);
			if (markers != null) {
				for (int i = 0; i < markers.length; i++) {
					IMarker currMarker = markers[i];
					Object attribute = currMarker.getAttribute("com.fenvetra.eclipse.MEET.warningIDs");
					if ((attribute != null) && (attribute.toString().equals("com.fenvetra.eclipse.MEET.warnings.tests.EmptyTestId"))) {
						int startOffset = currMarker.getAttribute(IMarker.CHAR_START, -1);
						markerStartPositions.add(new Integer(startOffset));
					}
				}
			}
		} catch (Exception e) {
			MEETPlugin.log(Status.ERROR, e.toString(), e);
		}
		return markerStartPositions;
	}

}
