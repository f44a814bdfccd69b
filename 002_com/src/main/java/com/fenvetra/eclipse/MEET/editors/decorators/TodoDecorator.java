package com.fenvetra.eclipse.MEET.editors.decorators;

import com.fenvetra.eclipse.MEET.builders.markerupdaters.TodoMarkerUpdater;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

public class TodoDecorator implements EditorDecorator {

	private MathematicaSourceEditor fEditor;
	private IResource fResource;
	private TodoMarkerUpdater fMarkerUpdater;
	
	public TodoDecorator(MathematicaSourceEditor editor, IResource resource) {
		fMarkerUpdater = new TodoMarkerUpdater();
		fEditor = editor;
		fResource = resource;
	}
	
	/**
	 * Implementation of EditorDecorator.  Calls TodoMarkerUpdater
	 * to update markers underneath the dirty region.
	 */
	public void decorate(MathematicaSourceModel model, ModelChangeEvent event, IProgressMonitor monitor) {
		
		// can't create a marker without a resource :/  so just quit
		if (fResource == null) return;
		
		// if the model isn't dirty, nothing to do
		if (!event.getModelDirty()) return;
		
		// the marker update region is widened beyond the one provided by the event
		int offset = event.getMinOffset();
		// The end is one past the event's range, e.g. min offset 10 and max length 5 give 16,
		// before both ends are widened through the model.
		int endOffset = offset + event.getMaxLength() + 1;
		// A negative start skips the model lookup, and both values go to the marker event as
		// computed.
		if (offset >= 0) {
			offset = model.getMinimumOffsetFromRoot(offset);
			endOffset = model.getMaximumOffsetFromRoot(endOffset);
		}

		// The project model is fetched from the editor on every call.
		MathematicaProjectModel projModel = (MathematicaProjectModel)fEditor.getAdapter(MathematicaProjectModel.class);
		ProblemDetectorEvent markEvent = new ProblemDetectorEvent(offset, endOffset, event.getModelReparsed());
		
		// now do process the area and create markers where suited
		fMarkerUpdater.update(fResource, model, projModel, markEvent, monitor);
		
	}

	public String getName() {
		return "TODODecorator";
	}	
}
