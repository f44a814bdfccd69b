/*
 * Shows the quick-fix completion list in the source editor, both as an editor action delegate and
 * as a standalone JFace action.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class QuickFixAction 
	extends Action
	implements IEditorActionDelegate 
{
	private MathematicaSourceEditor editor_;
	
	public static final String QUICK_FIX_ACTION_ID = 
		"com.fenvetra.eclipse.MEET.action.QuickFix";

	public QuickFixAction(){
	}
	
	public void setActiveEditor(IAction action, IEditorPart targetEditor){
		// Editors of any other type are ignored, which leaves the previously remembered source
		// editor in place.
		if(targetEditor instanceof MathematicaSourceEditor){
			editor_ = (MathematicaSourceEditor)targetEditor;
		}
	}
	
	public void run(IAction action){
		if(editor_ != null){
			editor_.showQuickFixCompletions();
		}
	}
	
	public void run(){
		// The plain action passes itself as the IAction, because the delegate form never reads
		// that argument.
		run(this);
	}

	public void selectionChanged(IAction action, ISelection selection){}
}
