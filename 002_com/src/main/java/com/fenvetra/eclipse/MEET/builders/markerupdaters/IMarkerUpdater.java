package com.fenvetra.eclipse.MEET.builders.markerupdaters;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Contract for anything that rebuilds markers on one source file from a parsed model. Callers give
 * no locking, so each implementation must guard shared state itself.
 */
public interface IMarkerUpdater {

	/**
	 * Update the markers in the indicated source file. <br>
	 * MarkerUpdaters are responsible for managing synchronization themselves.
	 */
	public void update(IResource resource, MathematicaSourceModel model, MathematicaProjectModel projModel, ProblemDetectorEvent event, IProgressMonitor monitor);

}
