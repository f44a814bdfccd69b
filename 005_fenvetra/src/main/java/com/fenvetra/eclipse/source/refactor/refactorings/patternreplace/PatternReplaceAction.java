/*
 * Serves both as an editor action and as an object action: the workbench calls setActiveEditor or
 * setActivePart, plus selectionChanged, and run builds a PatternReplace refactoring on whichever
 * target it finds, then opens its wizard. An active text editor takes precedence over a selected
 * resource.
 */
package com.fenvetra.eclipse.source.refactor.refactorings.patternreplace;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Opens the pattern replace wizard: in an editor on the editor's document, on a selected resource
 * on its files.
 */
public class PatternReplaceAction implements IEditorActionDelegate, IObjectActionDelegate {

	private IWorkbenchPart fPart;
	private IResource fResource;

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		fPart = targetEditor;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		fPart = targetPart;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			// A first element that is not adaptable clears the resource; a selection that is not
			// structured keeps the old one.
			fResource = (element instanceof IAdaptable) ? ((IAdaptable) element).getAdapter(IResource.class) : null;
		}
	}

	public void run(IAction action) {
		PatternReplace refactoring;
		// The part is checked first, so when the action runs from a text editor, a resource
		// remembered from an earlier selection is ignored and the editor's document is used.
		if (fPart instanceof ITextEditor) {
			ITextEditor editor = (ITextEditor) fPart;
			refactoring = new PatternReplace(editor.getDocumentProvider().getDocument(editor.getEditorInput()));
		} else if (fResource != null) {
			refactoring = new PatternReplace(fResource);
		} else {
			// With neither a text editor nor a resource there is nothing to replace in, so no
			// wizard opens.
			return;
		}
		try {
			// The part supplies the shell, so in the resource branch setActivePart must have set
			// it; cancelling ends the action silently.
			new RefactoringWizardOpenOperation(new PatternReplaceWizard(refactoring)).run(fPart.getSite().getShell(), "Pattern Replace");
		} catch (InterruptedException e) {
			// cancelled
		}
	}
}
