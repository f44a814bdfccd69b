/*
 * Rebuilds a source file's problem markers from the problem detectors after an edit or a full
 * update. update wraps updateImpl in a workspace operation so that the marker changes are reported
 * together. updateImpl first clears the syntax-error and suggestion markers. It clears the rebuild
 * markers only on full updates, and it clears the semantic warnings either inside the edited range
 * or all of them. It then asks every registered detector for problems and turns each one into a
 * marker through addMarker.
 */
package com.fenvetra.eclipse.MEET.builders.markerupdaters;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;

public class ProblemDetectorMarkerUpdater implements IMarkerUpdater
{
    private boolean fContinuous;

    /**
     * The continuous-marking preference is read once here, so a later change to it is not seen by
     * this instance.
     */
    public ProblemDetectorMarkerUpdater() {
    	IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
    	fContinuous = meetPrefs.getBoolean("editor.editordecorations.markwarnings.continuous");
    }

	public void update(final IResource resource,
					   final MathematicaSourceModel model,
					   final MathematicaProjectModel projModel,
					   final ProblemDetectorEvent event,
					   IProgressMonitor monitor) {

		// Run inside an IWorkspaceRunnable so that the resource change notifications get batched.
		IWorkspaceRunnable r = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				resource.getFullPath().toString();
				event.isFullUpdate();

				updateImpl(resource, model, projModel, event, monitor);
			}
		};

		try {
			// Passing the resource as the scheduling rule, together with AVOID_UPDATE, lets the
			// deletions and creations in updateImpl reach listeners as batched change
			// notifications; a failure is only logged.
			resource.getWorkspace().run(r, resource, IWorkspace.AVOID_UPDATE, monitor);
		} catch (CoreException e) {
			MEETPlugin.log(Status.ERROR, e.getMessage(), e);
		}

	}

	public void updateImpl(IResource resource,
						   MathematicaSourceModel model,
						   MathematicaProjectModel projModel,
						   ProblemDetectorEvent event,
						   IProgressMonitor monitor) {

		// The start and end offsets are inclusive, which is why they are compared against CHAR_END
		// - 1 below.
		int start = event.getStart();
		int end = event.getEnd();
		boolean reparsed = event.getReparsed();

		// Delete all syntax error markers
		try{
			resource.deleteMarkers("com.fenvetra.eclipse.MEET.SyntaxErrorMarker", true, IResource.DEPTH_ONE);
		} catch (CoreException e){
			MEETPlugin.log(Status.ERROR, e.getMessage(), e);
		}

		// Delete all suggestion markers
		try{
			resource.deleteMarkers("com.fenvetra.eclipse.MEET.SuggestionMarker", true, IResource.DEPTH_ONE);
		} catch (CoreException e){
			MEETPlugin.log(Status.ERROR, e.getMessage(), e);
		}

		// Delete all semantic warning markers that lie within the range of the changed text.
		try{

			// Delete the syntax rebuild markers on full updates
			if (event.isFullUpdate()) {
				resource.deleteMarkers("com.fenvetra.eclipse.MEET.SyntaxRebuildWarningMarker", true, IResource.DEPTH_ONE);
				resource.deleteMarkers("com.fenvetra.eclipse.MEET.SyntaxRebuildErrorMarker", true, IResource.DEPTH_ONE);
			}

			// Only semantic warnings that overlap the edit are removed here; those elsewhere stay,
			// because re-detection is expected to re-mark only the changed region.
			if (start >= 0) { // A negative start means this is actually a full update:
				// If the semantic warning's range and the update range have a non-trivial intersection,
				// delete the warning---it will be marked again below:
				IMarker[] marks = resource.findMarkers("com.fenvetra.eclipse.MEET.SemanticWarningMarker", true, IResource.DEPTH_ONE);
				for (int i = 0; i < marks.length; i++) {
					// A missing CHAR_START reads as -1, and a missing CHAR_END becomes endMark -2,
					// so such a marker overlaps only when end >= -1 and -2 >= start, which never
					// holds for start >= 0.
					int startMark = marks[i].getAttribute(IMarker.CHAR_START, -1);
					int endMark = marks[i].getAttribute(IMarker.CHAR_END, -1) - 1;

					// Warning and change range intersect non-trivially
					if ((end >= startMark) && (endMark >= start)) {

						// Delete warning if:
						// 1) We are updating while typing, or
						// 2) This is not just a typing update:
						if (fContinuous || reparsed)
							marks[i].delete();
						else
							// 3) This is a typing update; the warning is deleted as well:
							marks[i].delete();
					}
				}
			} else
				// This is a full update---simply delete all of the semantic warnings:
				resource.deleteMarkers("com.fenvetra.eclipse.MEET.SemanticWarningMarker", true, IResource.DEPTH_ONE);
		} catch (CoreException e) {
			MEETPlugin.log(Status.ERROR, e.getMessage(), e);
		}

		// For a null file the old markers are already gone at this point, so the file ends up with
		// no problem markers.
		if (model.isNullFile()) return;

		// Now re-add all applicable markers.
		List problemDetectors =  ProblemDetectorManager.getAllProblemDetectors();
		Iterator iter = problemDetectors.iterator();
		while (iter.hasNext()){
			IProblemDetector currDetector = (IProblemDetector) iter.next();
			// Each detector receives the same event, so it can limit its work to the changed
			// range.
			List problems = currDetector.detect(resource, model, projModel, event);
			Iterator iterator = problems.iterator();
			while (iterator.hasNext()) {
				IProblem problem = (IProblem) iterator.next();
				addMarker(problem, resource, reparsed);
			}
			// Cancellation is checked only between detectors, so all problems from the detector
			// just run are already added.
			if (monitor.isCanceled()) return;
		}
	}

	private void addMarker(IProblem problem, IResource sourceFile, boolean reparse) {
		String markerType;
		int level;
		// The severity level chooses both the marker type and the IMarker severity: 0 gives a
		// suggestion, 6 and 11 give rebuild warnings and errors, 10 gives a syntax error, and any
		// other value becomes a semantic warning.
		switch (problem.getSeverityLevel()) {
			case 0:
				markerType = "com.fenvetra.eclipse.MEET.SuggestionMarker";
				level = IMarker.SEVERITY_INFO;
				break;
			case 6:
				markerType = "com.fenvetra.eclipse.MEET.SyntaxRebuildWarningMarker";
				level = IMarker.SEVERITY_WARNING;
				break;
			case 11:
				markerType = "com.fenvetra.eclipse.MEET.SyntaxRebuildErrorMarker";
				level = IMarker.SEVERITY_ERROR;
				break;
			case 10:
				markerType = "com.fenvetra.eclipse.MEET.SyntaxErrorMarker";
				level = IMarker.SEVERITY_ERROR;
				break;
			default:
				markerType = "com.fenvetra.eclipse.MEET.SemanticWarningMarker";
				level = IMarker.SEVERITY_WARNING;
				break;
		}
		String warning = problem.getMessage();
		String longText = problem.getLongText();
		int[] sourceRange = problem.getSourceRange();
		String warningId = problem.getProblemId();
		int linenum = problem.getLineNumber();

		final Map errorAttribs = new HashMap();
		errorAttribs.put(IMarker.MESSAGE, warning);
		// Problem ranges are inclusive, while CHAR_END is exclusive: a problem over [5,9] is
		// stored as CHAR_START 5 and CHAR_END 10, and updateImpl turns that back into 9 when it
		// tests for overlap.
		errorAttribs.put(IMarker.CHAR_START, new Integer(sourceRange[0]));
		errorAttribs.put(IMarker.CHAR_END, new Integer(sourceRange[1] + 1));
		errorAttribs.put(IMarker.SEVERITY, new Integer(level));
		errorAttribs.put(IMarker.TRANSIENT, Boolean.FALSE);
		errorAttribs.put("com.fenvetra.eclipse.LONG_TEXT", longText);
		// A line number of -1 means none is known and the attribute is left out; any other value
		// is shifted up by one before it is stored.
		if (linenum != -1) errorAttribs.put(IMarker.LINE_NUMBER, new Integer(linenum).intValue() + 1);
		errorAttribs.put("com.fenvetra.eclipse.MEET.warningIDs", warningId);

		try {
			IMarker marker = sourceFile.createMarker(markerType);
			marker.setAttributes(errorAttribs);
		} catch (CoreException e) {
			MEETPlugin.log(Status.ERROR, e.getMessage(), e);
		}
	}
}
