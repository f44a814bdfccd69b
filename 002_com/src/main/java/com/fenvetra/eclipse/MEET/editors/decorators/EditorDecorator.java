package com.fenvetra.eclipse.MEET.editors.decorators;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * The <code>EditorDecorator</code> interface defines the protocol
 * for specific implementations that implement code mark-up features
 * in the source editor for Mathematica.  The mark-up features could
 * be syntax errors, code folding, or some other artifact that could
 * be used for visual emphasis over segments of code.  Essentially,
 * we are introducing the idea of "code decoration".
 * </p>
 */
public interface EditorDecorator {

    /**
     * <p>
     * Notifies this particular decorator that it should interpret the
     * given model in light of the update event that has brought it to
     * this method call.  This is the primary way by which the decorator
     * manager communicates that something has changed -- the model,
     * and ultimately the document in which is represents, has changed.
     * </p>
     * 
     * 
     * @param model
     * @param event
     * @param monitor
     */
    public void decorate(MathematicaSourceModel model,ModelChangeEvent event,IProgressMonitor monitor);
    
    /**
     * Returns the user-friendly name of this particular decorator.
     * 
     * @return the name of this decorator
     */
    public String getName();
        
}
