/*
 * Passes each source-model change on to a problem-detector marker updater, which works on the
 * file's resource, the source model and the project model. The change is turned into an offset
 * window plus the reparsed and dirty flags. Nothing happens when the decorator has no resource.
 */
package com.fenvetra.eclipse.MEET.editors.decorators;

import com.fenvetra.eclipse.MEET.builders.markerupdaters.ProblemDetectorMarkerUpdater;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProblemMarkerDecorator implements EditorDecorator{
	private MathematicaSourceEditor editor_;
	
	private IResource resource_;
	
	private ProblemDetectorMarkerUpdater fProblemMarkerUpdater;
	
	/**
	 * This list is replaced with a new empty list on every updateWarning call.
	 */
	List fWarningList;
	
	public ProblemMarkerDecorator(MathematicaSourceEditor editor, IResource resource) {
		editor_ = editor;
		resource_ = resource;
		fProblemMarkerUpdater = new ProblemDetectorMarkerUpdater();
	}
	
	public void decorate(final MathematicaSourceModel model, ModelChangeEvent event, IProgressMonitor monitor) {
		
		if (resource_ == null)
			return;
		
		updateWarning(model, event, monitor);
	}
	
	public String getName() {
		return "Warning";
	}
	
	private void updateWarning(MathematicaSourceModel model, ModelChangeEvent event, IProgressMonitor monitor) {
		
		//Clear out the old warnings
		fWarningList = new ArrayList();
		
		int minOffset = event.getMinOffset();
		// The end bound is one past the changed length: a minOffset of 10 and a maxLength of 5
		// give 16.
		int maxOffset = minOffset + event.getMaxLength() + 1;
		
		// A negative minOffset skips the widening below, and the raw bounds go to the updater
		// unchanged.
		if (minOffset >= 0) {
			minOffset = model.getMinimumOffsetFromRoot(minOffset);
			maxOffset = model.getMaximumOffsetFromRoot(maxOffset);
		}
		
		// The project model is looked up through the editor's adapter on each update.
		MathematicaProjectModel projModel = (MathematicaProjectModel)editor_.getAdapter(MathematicaProjectModel.class);
		
		ProblemDetectorEvent markEvent = new ProblemDetectorEvent(minOffset, maxOffset, event.getModelReparsed(), event.getModelDirty());
		
		fProblemMarkerUpdater.update(resource_, model, projModel, markEvent, monitor);
	}

}
