package com.fenvetra.eclipse.MEET.editors.decorators;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceModelChangeEventListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * <p>
 * The <code>DecoratorManager</code> class manages the calling of a
 * collection of decorators.  The current
 * <code>MathematicaSourceEditor</code> instance and its source model are
 * passed in to the manager's constructor.  Another method sets the active
 * decorators.  The current implementation keeps its decorator list in a
 * <code>List</code> instance.
 * </p>
 * 
 * <p>
 * The manager listens to model changes.  Upon receiving a notification of
 * a document change (in the form of a <code>ModelChangeEvent</code> object),
 * it keeps that event and schedules its (Eclipse) <code>Job</code> instance,
 * which runs every active decorator against the model and the latest event.
 * </p>
 * 
 * 
 * 
 * @see com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent
 * @see com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel
 * @see com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor
 */
public class DecoratorManager implements SourceModelChangeEventListener {

	private MathematicaSourceModel model_;
	private List                   decorators_;
	private Job                    decorationJob_;
	private ModelChangeEvent       event_;
	private String                 name_;	
	
	/**
	 * <p>
	 * Constructs a <code>DecoratorManager</code> instance that manages the
	 * given editor and the given model.  The decorator manager
	 * illustrates a particular implementation of a general feature I will term
	 * "decorators".  These are defined as objects that add visual cues or
	 * notifications as to what and where particular errors arise.  A simple
	 * example would be a squiggley line for where a syntax error is detected
	 * in the document being edited.  A complex example would include
	 * highlighting every instance of a particular variable defined in a local
	 * scope in Mathematica (or other) code.
	 * </p>
	 * 
	 * @param editor the active source editor
	 * @param model the current source model being edited
	 */
	public DecoratorManager(final MathematicaSourceEditor editor,MathematicaSourceModel model) {
		model_            = model;

		IEditorInput inp  = editor.getEditorInput();
		if(inp instanceof IFileEditorInput)
			name_ = ((IFileEditorInput) inp).getFile().getFullPath().toString();
		else
			name_ = inp.getName();
				
		// A starting event covering no range and marked as reparsed, so decorators that run before
		// any model change treat the whole model as new.
		event_            = new ModelChangeEvent(model,-1,-1);
		event_.setModelReparsed(true);
		decorators_	      = new ArrayList();		
		// Decorators run sequentially on the job's thread, not on the caller's thread.
		decorationJob_    = new Job("DecoratorJob: "+name_) {
		    protected IStatus run(IProgressMonitor monitor) {
		        // Read once so a list swapped in by setDecorators during a run does not change the
		        // list being iterated.
		        List localDecorators = decorators_;
		        
		        for(int i=0;i<localDecorators.size();i++) {
		            // Each decorator is guarded separately so one failure or a non-EditorDecorator
		            // entry does not stop the rest.
		            try {
			            long start_time  = System.currentTimeMillis();
		                EditorDecorator currDec  = (EditorDecorator) localDecorators.get(i);
		                currDec.decorate(model_,event_,monitor);
		                long end_time    = System.currentTimeMillis();
		            }
		            catch(ClassCastException ec) {
		                MEETPlugin.log(IStatus.ERROR,ec.getMessage(),ec);
		            } catch(Exception e) {
		            	MEETPlugin.log(IStatus.ERROR,e.getMessage(),e);
		            }
		        }
		        
		        return Status.OK_STATUS;
		    }
		};
		
		// A system job is not shown to the user in progress views.
		decorationJob_.setSystem(true);

	}

	/**
	 * Sets the active decorators that this instance manages.  The previous
	 * such collection is completely abandoned and not accessible -- this is
	 * a replacement method and not an additive one.
	 * 
	 * @param list
	 */
	public void setDecorators(List list) {
		// The given list is held directly, not copied; dispose later clears it.
		decorators_  = list;
		// Scheduling a job that is already waiting does not queue a second run, so rapid changes
		// collapse into one pass.
		decorationJob_.schedule();
	}

	/**
	 * Signals to this instance that the model being edited has changed.
	 * This method replaces the previously held <code>ModelChangeEvent</code>
	 * instance and reschedules the decoration job.
	 * 
	 * @param e the new model change event
	 */
	public void modelChanged(ModelChangeEvent e) {
	    // Only the latest event is kept; a pass sees the newest event even if several changes
	    // arrived before it ran.
	    event_ = e;	    
	    decorationJob_.schedule();
	}
	
	public String getName() {
		return "Decorator Manager";
	}
	
	public void dispose() {
	    // The null check makes a second dispose do nothing.
	    if(decorationJob_ != null) {
	        decorationJob_.cancel();
	        decorationJob_ = null;
	        
	        decorators_.clear();
	        
	        model_  = null;
	        event_  = null;
	    }
	}

}
