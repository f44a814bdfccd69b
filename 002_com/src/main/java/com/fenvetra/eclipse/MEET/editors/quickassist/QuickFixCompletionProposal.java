package com.fenvetra.eclipse.MEET.editors.quickassist;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.ITextViewer;

/**
 * Anyone wanting to make a quickfix extension can subclass this abstract class if they wish.
 * A quickfix is basically just like a quickassist, tied to a problem marker in the editor.
 */
public abstract class QuickFixCompletionProposal extends QuickAssistCompletionProposal
{
	public QuickFixCompletionProposal(ITextViewer viewer, String msg) {
		super(viewer, msg);
	}
	
	/**
	 * Convenience function for searching problem markers.
	 * 
	 * @param resource - the resource (i.e. File).
	 * @param offset - offset into the resource.
	 * @param markerID - the type ID of the marker.
	 * @param markerAttributeName - attribute to inspect.
	 * @param markerAttributeValue - value of attribute to inspect.
	 * @return The first marker which matched the search criteria, or null if nothing was found.
	 */
	public static IMarker findMarkerForOffset(IResource resource, int offset, String markerID, String markerAttributeName,
			String markerAttributeValue) {
		if (resource != null) {
			try {
				// Only markers of exactly markerID match, subtypes excluded; DEPTH_ONE also covers
				// direct children of a container.
				IMarker[] markers = resource.findMarkers(markerID, false, IResource.DEPTH_ONE);
				if (markers != null) {
					for (int i = 0; i < markers.length; i++) {
						IMarker currMarker = markers[i];
						Object attribute = currMarker.getAttribute(markerAttributeName);
						// The attribute is compared through toString, so an Integer 3 matches the
						// value "3".
						if (attribute != null && attribute.toString().equals(markerAttributeValue)) {
							// Markers without character positions default to -1 and match only
							// offset -1.
							int start = currMarker.getAttribute(IMarker.CHAR_START, -1);
							int end = currMarker.getAttribute(IMarker.CHAR_END, -1);
							// Both ends are inclusive: start 5 and end 10 match offsets 5 through
							// 10, including the caret just past the marker.
							if (start <= offset && offset <= end) {
								return currMarker;
							}
						}
					}
				}
			}
			catch(CoreException e) {
				// On failure the search is logged and the method returns null, as if nothing
				// matched.
				MEETPlugin.log(IStatus.ERROR, e.getLocalizedMessage(), e);
			}
		}
		return null;
	}

}
