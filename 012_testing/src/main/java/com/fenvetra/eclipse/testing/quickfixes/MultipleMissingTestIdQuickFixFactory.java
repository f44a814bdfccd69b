/*
 * Offers one "Add all missing TestIDs" proposal that appends a TestID option to every test
 * expression flagged by a missing-test-ID warning in the resource, whatever the cursor offset.
 * findAllMarkerPositions gathers the marker start offsets, the factory sorts them and removes
 * repeats, and the proposal calls TestIdQuickFixUtils.handleMissingTestId for each offset in
 * ascending order. A running delta of inserted characters moves each later offset, because every
 * insertion pushes the text after it forward.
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

public class MultipleMissingTestIdQuickFixFactory implements IQuickAssistFactory {

	public List createProposalsIfApplicable(ITextViewer textViewer,
											int offset,
											MathematicaDocument document,
											IResource resource) {
		List retVal = new ArrayList();
		List tempMarkerPositions = findAllMarkerPositions(resource);
		// Sorting ascending keeps the delta in apply correct, since each insertion only moves text
		// that follows it.
		Collections.sort(tempMarkerPositions);
		int currentOffset = -1;
		List markerOffsets = new ArrayList();
		Iterator iter = tempMarkerPositions.iterator();
		while (iter.hasNext()) {
			Integer currInteger = (Integer) iter.next();
			int currMarkerPosition = currInteger.intValue();
			// Because the comparison starts at -1, the first occurrence of any offset from 0 up is
			// kept and repeats are skipped; a -1 from a marker without CHAR_START is dropped.
			if (currMarkerPosition > currentOffset) {
				markerOffsets.add(currInteger);
				currentOffset = currMarkerPosition;
			}
		}
		if (markerOffsets.size() > 0) {
			retVal.add(new MultipleMissingTestIdQuickFix(textViewer,
																				 document,
																				 markerOffsets,
																				 resource));
		}
		return retVal;
	}

	public class MultipleMissingTestIdQuickFix extends QuickFixCompletionProposal {

		private MathematicaDocument document_;
		private List markerStartPositions_;
		private IResource resource_;

		public MultipleMissingTestIdQuickFix(ITextViewer textViewer,
																									MathematicaDocument document,
																									List startPositions,
																									IResource resource) {
			super(textViewer, "Add all missing TestIDs");
			document_ = document;
			resource_ = resource;
			markerStartPositions_ = startPositions;
		}

		public void apply(IDocument document) {
			int delta = 0;
			if (markerStartPositions_ != null) {
				Iterator iter = markerStartPositions_.iterator();
				while(iter.hasNext()) {
					Integer currStartOffset = (Integer) iter.next();
					// When handleMissingTestId gives up it returns 0, so the markers after it are
					// not moved. Example: for offsets 20 and 60, if 25 characters are added at 20,
					// the second edit lands at 85.
					delta += TestIdQuickFixUtils.handleMissingTestId(document_,
																										document_.getSourceModel(),
																										currStartOffset.intValue() + delta,
																										resource_);
				}
			}
		}
		
	}

	protected List findAllMarkerPositions(IResource resource) {
		List markerStartPositions = new ArrayList();
		try {
			// Only markers of exactly this type are read. An exception is logged and the offsets
			// collected so far are returned.
			IMarker[] markers = resource.findMarkers("com.fenvetra.eclipse.MEET.SemanticWarningMarker",
																							false,
																							IResource.DEPTH_ONE);
			if (markers != null) {
				for (int i = 0; i < markers.length; i++) {
					IMarker currMarker = markers[i];
					Object attribute = currMarker.getAttribute("com.fenvetra.eclipse.MEET.warningIDs");
					if ((attribute != null) && (attribute.toString().equals("com.fenvetra.eclipse.meet.problems.NoTestId"))) {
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
