package com.fenvetra.eclipse.MEET.editors.quickassist;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.LinkedPositionGroup;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Superclass for any QuickAssist
 * 
 * This class can be subclassed by plugins extending the 'com.fenvetra.eclipse.MEET.QuickAssistProvider'
 * extension point.  The MEET quick assist mechanism will automatically call them and add
 * their entries in.  <p>
 *
 * @see QuickAssistContentProcessor
 */

public class QuickAssistCompletionProposal implements ICompletionProposal 
{
	private String msg_;
	private ITextViewer viewer_;
	private IRegion selectedRegion_;
	
	/**
	 * Leaves the viewer and display message null.
	 */
	public QuickAssistCompletionProposal() {	
	}
	
	public QuickAssistCompletionProposal(ITextViewer viewer, String msg)
	{
		viewer_ = viewer;
		msg_ = msg;
	}
	
	/**
	 * Does nothing by default; subclasses override it to edit the document.
	 */
	public void apply(IDocument document) {
	}

    /**
     * Create a LinkedPositionGroup, containing all the coordinates given in list.
     * The precondition is that the first item in the list is the coordinates of one
     * of the positions which needs it's text replaced, and the rest of the arguments
     * are coordinates which need to have the same text.
     * 
     * @param list - a list of positions which are all targeted towards editing the same string
     * @return LinkedPositionGroup containing all the coordinates.
     */
	protected LinkedPositionGroup createLinkedPositionGroup(IDocument document, List list) {
        LinkedPositionGroup group= new LinkedPositionGroup();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
        	// Each entry must be an int[] of {offset, length}; any other element type throws
        	// ClassCastException.
        	int []currPos = (int []) iter.next();
            try {
            	// A position the document rejects is logged and skipped, so the group may hold
            	// fewer positions than the list, or none.
            	group.addPosition(new LinkedPosition(document, currPos[0], currPos[1]));
            } catch (BadLocationException e) {
            	MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
            };
        }
        return group;
        
	}
	
   /**
    * Setup the LinkedModeModel and LinkedModeUI.  The model is all the groups
    * stored in the list.  The groups are setup as in createLinkedPositionGroup.
    * @param empty_list - list of LinkedPositionGroup objects to add to the model.
	* @param document
    */
	protected void setupLinkedModel(List empty_list, IDocument document) {
        LinkedModeModel linkedModel = new LinkedModeModel();
    	try {
			Iterator iter = empty_list.iterator();
			while(iter.hasNext()) {
				LinkedPositionGroup group = (LinkedPositionGroup) iter.next();
				linkedModel.addGroup(group);
			}
			// A BadLocationException from installation aborts the rest of the setup, and
			// selectedRegion_ keeps its previous value.
			linkedModel.tryInstall();
			LinkedModeUI linkedUI = new LinkedModeUI(linkedModel, viewer_);
			// Tabbing past the last linked position wraps back to the first.
			linkedUI.setCyclingMode(LinkedModeUI.CYCLE_ALWAYS);
			linkedUI.enter();
	        // Saved so getSelection puts the caret in the linked region after apply.
	        selectedRegion_ = linkedUI.getSelectedRegion();
			
		} catch (BadLocationException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}

	}
	
	public Point getSelection(IDocument document) {
		// Without linked mode, the viewer's current selection is reported unchanged.
		if (selectedRegion_ != null)
			return new Point(selectedRegion_.getOffset(), selectedRegion_.getLength());
		
		return viewer_.getSelectedRange();
	}
	
	public String getAdditionalProposalInfo() {
		return null;
	}

	public String getDisplayString() {
		return msg_;
	}

	protected ITextViewer getViewer() {
		return viewer_;
	}
	
	public Image getImage() {
		return null;
	}

	public IContextInformation getContextInformation() {
		return null;
	}	
}
