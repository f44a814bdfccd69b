/*
 * Sends the text selected in an editor to a Mathematica launch in run mode, together with the name
 * of the project that owns the edited file. setActiveEditor stores the editor and selectionChanged
 * stores the latest non-empty text selection; run reads both. Nothing is sent when no selection
 * was ever stored or the stored one has zero length.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.launch.MathematicaLauncherShortcut;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

/**
 * This Code evaluates a selection in the editor (by sending it to a Mathematica Launch).
 * 
 *
 */
public class EvaluateSelection implements IEditorActionDelegate {
	
	private IEditorPart editor_;
	/**
	 * Holds the last non-empty text selection. An empty or non-text selection leaves the old value
	 * in place, so run can act on an earlier selection.
	 */
	private ITextSelection currentTextSelection_;

	public EvaluateSelection() {
		super();
	}

	/**
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		editor_ = targetEditor;
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		if (currentTextSelection_ != null)
		{
			if (currentTextSelection_.getLength() > 0)
			{
				String selText = currentTextSelection_.getText();
				// The project name stays empty when there is no editor or its input is not an
				// IFileEditorInput. In that case the launch gets an empty project name.
				String projectName = "";
				if (editor_ != null)
				{
					IEditorInput inp = editor_.getEditorInput();
					if (inp != null)
					{
						if (inp instanceof IFileEditorInput)
						{
							IFileEditorInput fileInp = (IFileEditorInput)inp;
							projectName = fileInp.getFile().getProject().getName();						
						}
					}
				}
				new MathematicaLauncherShortcut().launchTextSelection(selText, "run", projectName);
			}
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (!selection.isEmpty())
		{
			if (selection instanceof ITextSelection)
			{
				currentTextSelection_ = (ITextSelection)selection;
			}
		}
	}

}
