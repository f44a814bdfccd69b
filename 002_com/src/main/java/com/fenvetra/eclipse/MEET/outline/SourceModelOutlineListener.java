/*
 * Reveals in the editor the source of whatever is selected in the outline tree. handleEvent reads
 * the first selected item's data and asks getSourceRange first. That method prefers the outline
 * page's ISourceOutline and otherwise uses an OutlineExpr's own range. If there is no range, a
 * ModelElement goes through handleElement, which wraps recognized definitions to get their range.
 * Navigation creates a temporary text marker on the editor's file, sets its character bounds,
 * hands it to the editor's IGotoMarker adapter and deletes it. Editors whose input is not a file
 * are skipped, and CoreExceptions are logged through the plugin.
 */
package com.fenvetra.eclipse.MEET.outline;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.AssignedVariable;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.ContextSpecification;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.MessageDefinition;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ide.IGotoMarker;

/**
 * Listener that responds to tree item selection in the Outline view.
 * 
 */
public class SourceModelOutlineListener implements Listener {

	/**
	 * Outline page whose ISourceOutline, when present, supplies source ranges.
	 */
	SourceModelOutlinePage outlineObj;

	/** Containing editor. */
	protected MathematicaSourceEditor editor_;

	public SourceModelOutlineListener(SourceModelOutlinePage outlineObj,
			MathematicaSourceEditor editor) {
		this.outlineObj = outlineObj;
		editor_ = editor;
	}

	  /* Common entry point during tree item selection.
	   * 
	   * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	   */
	  public void handleEvent(Event event) {
		  
		    Widget w = event.widget;
		    // Only Tree widgets are handled; events from other sources are ignored.
		    if (!(w instanceof Tree)) {
			    return;
		    }
		    
		    Tree t = (Tree) w;
		    TreeItem[] tSel = t.getSelection();
		    // An empty selection does nothing; with several items selected, only the first is
		    // used.
		    if (tSel.length < 1) {
			    return;
		    }
		    
		    Object obj = tSel[0].getData();
		    
		    // Calculate an object's source range. 
		    // If it has one, navigate to it.
		    
		    int[] rng = getSourceRange(obj);
		    if (rng != null) {
			    handleRange(rng);
			    return;
		    }
		    
		    // Objects without a range that are not ModelElements are left alone.
		    if (!(obj instanceof ModelElement)) {
		      return;
		    }
		    else {
		    	handleElement((ModelElement) obj);
		    }

	  }
	    
	  /* Get a selected object's source range.  
	   * Delegates to the SourceOutline associated with this outlineObj.
	   */
	  int[] getSourceRange(Object obj) {
		  
		// When the page has a source outline, its answer is returned even if it is null, so the
		// OutlineExpr fallback below is not reached.
		if (outlineObj != null) {
			ISourceOutline sourceOutline = outlineObj.getSourceOutline();
			if (sourceOutline != null) {
				return sourceOutline.getSourceRange(obj);			
			}
		}
		
		if (obj instanceof OutlineExpr) {
			return ((OutlineExpr) obj).getElementRange();			
		}

		return null;
	  }

	private void handleRange(int[] rng) {
		
	  // Without a goto-marker adapter the editor cannot be driven, so nothing happens.
	  IGotoMarker gotoMarker = (IGotoMarker) editor_.getAdapter(IGotoMarker.class);

	  if (gotoMarker == null)
		    return;

	  try {
	      IEditorInput inp = this.editor_.getEditorInput();
	      // Only file-backed inputs can carry a marker; other inputs are skipped.
	      if (!(inp instanceof IFileEditorInput)) {
	        return;
	      }

	      IFileEditorInput fileInput= (IFileEditorInput) inp;	             
	      IFile inputFile = fileInput.getFile();
	      if (inputFile == null) {
				return;
			}

	      IMarker mark = fileInput.getFile().createMarker(
	          "org.eclipse.core.resources.textmarker");

	      // If an element has a source range, navigate to it.

	      if (rng != null && rng.length == 2) {

	        // Range ends are inclusive while the marker's CHAR_END is exclusive, so one is added:
	        // the range [10, 14] becomes CHAR_START 10 and CHAR_END 15, covering five characters.
	        int charStart = rng[0];
	        int charEnd = rng[1];
	        mark.setAttribute(IMarker.CHAR_START, charStart);
	        mark.setAttribute(IMarker.CHAR_END, charEnd + 1);
	        gotoMarker.gotoMarker(mark);
	        // Deleting the marker right after navigating keeps the temporary marker from staying
	        // on the file.
	        mark.delete();
	      }
	  } catch (CoreException e) {
	      // Marker creation, attribute or deletion failures are logged instead of being propagated
	      // to the SWT event loop.
	      MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
	  }
	}

	/**
	 * Does the same marker navigation as handleRange, but takes the range from the OutlineExpr
	 * itself.
	 */
	private void handleOutlineExpr(OutlineExpr obj) {
		IGotoMarker gotoMarker = (IGotoMarker) editor_
				.getAdapter(IGotoMarker.class);

		if (gotoMarker == null)
			return;

		try {
			IEditorInput inp = this.editor_.getEditorInput();
			if (!(inp instanceof IFileEditorInput)) {
				return;
			}

			IFileEditorInput fileInput = (IFileEditorInput) inp;
			IFile inputFile = fileInput.getFile();
			if (inputFile == null) {
				return;
			}

			IMarker mark = fileInput.getFile().createMarker(
					"org.eclipse.core.resources.textmarker");

			int[] rng = obj.getElementRange();
			if (rng != null && rng.length == 2) {

				int charStart = rng[0];
				int charEnd = rng[1];
				mark.setAttribute(IMarker.CHAR_START, charStart);
				mark.setAttribute(IMarker.CHAR_END, charEnd + 1);
				gotoMarker.gotoMarker(mark);
				mark.delete();
			}
		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}


	/**
	 * Respond to selection of a Mathematica source model element.
	 */
	public void handleElement(ModelElement element) {

		// Without an editor there is nothing to navigate.
		if (editor_ == null) {
			return;
		}

		IGotoMarker gotoMarker = (IGotoMarker) editor_.getAdapter(IGotoMarker.class);

		if (gotoMarker == null)
			return;

		try {
			IEditorInput inp = this.editor_.getEditorInput();
			if (!(inp instanceof IFileEditorInput)) {
				return;
			}

			IFileEditorInput fileInput = (IFileEditorInput) inp;
			IFile inputFile = fileInput.getFile();
			
			if (inputFile == null) {
				return;
			}

			IMarker mark = fileInput.getFile().createMarker(
					"org.eclipse.core.resources.textmarker");

			int[] rng = null;
			
			// Recognized definitions are wrapped so that their own getSourceRange is tried first,
			// using the same predicate order as the label provider. If no predicate matches, or
			// the wrapper yields null, the element's own range is used.
			if (element instanceof Expression) {
				Expression expr = (Expression) element;
				ModelElement def = null;
				if (expr.isA(MessageDefinition.MESSAGE_DEFINITION_PREDICATE)) {
					def = new MessageDefinition(expr);
				} else 	if (expr.isA(FunctionDefinition.FUNCTION_PREDICATE)) {
					def = new FunctionDefinition(expr);
				} else if (expr.isA(AssignedVariable.ASSIGNED_VARIABLE_PREDICATE)) {
					def = new AssignedVariable(expr);
				} else if (expr.isA(ContextSpecification.CONTEXT_PREDICATE)) {
					def = new ContextSpecification(expr);
				} 
				if (def != null) {
					rng = def.getSourceRange();
				}
			}
			if (rng == null) {
				rng = element.getSourceRange();
			}
			// With no range at all, the marker that was just created is deleted before returning,
			// so none is left behind.
			if (rng == null) {
				mark.delete();
				return;
			}

			// If an element has a source range, navigate to it.

			int charStart = rng[0];
			int charEnd = rng[1];

			// CHAR_END gets one added because the source range's end is inclusive.
			mark.setAttribute(IMarker.CHAR_START, charStart);
			mark.setAttribute(IMarker.CHAR_END, charEnd + 1);

			gotoMarker.gotoMarker(mark);
			mark.delete();
		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}

}
