/*
 * Marker resolution generator that offers no fixes for any marker.
 */
package com.fenvetra.eclipse.MEET.editors.quickassist;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;

public class QuickAssistMarkerResolutionGenerator implements IMarkerResolutionGenerator {

	// no marker resolutions are provided
	public IMarkerResolution[] getResolutions(IMarker marker) {
		// An empty array, not null, reports that there are no resolutions.
		return new IMarkerResolution[0];
	}
}
