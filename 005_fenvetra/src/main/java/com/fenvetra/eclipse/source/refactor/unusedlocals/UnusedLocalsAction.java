/*
 * Opens the remove unused locals wizard for a resource picked in a view. The workbench calls
 * setActivePart and selectionChanged before run; run asks the unused elements helper for the
 * ranges recorded on the resource under the unused local variable detector's PROBLEM_ID and hands
 * the resource and these ranges to the refactoring the wizard shows.
 */
package com.fenvetra.eclipse.source.refactor.unusedlocals;

import com.fenvetra.eclipse.source.problemdetectors.UnusedLocalVariableProblemDetector;
import com.fenvetra.eclipse.source.quickassists.unusedlocals.UnusedElementsQuickAssistBase;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Opens the remove unused locals wizard on the selected file, for the unused local variables its
 * markers report.
 */
public class UnusedLocalsAction implements IObjectActionDelegate {

	private IWorkbenchPart fPart;
	private IResource fResource;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		fPart = targetPart;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			// A first element that is not adaptable clears the resource, so run then returns at
			// once.
			fResource = (element instanceof IAdaptable) ? ((IAdaptable) element).getAdapter(IResource.class) : null;
		}
	}

	public void run(IAction action) {
		if (fResource == null) {
			return;
		}
		// The ranges are collected once, before the wizard opens, so the refactoring works on what
		// the markers held at that moment.
		UnusedLocalsRefactoring refactoring = new UnusedLocalsRefactoring(fResource,
				UnusedElementsQuickAssistBase.findAllMarkerRangesFor(fResource, UnusedLocalVariableProblemDetector.PROBLEM_ID));
		try {
			// The part must have been set to supply the shell; a cancelled operation throws
			// InterruptedException, which just ends the action.
			new RefactoringWizardOpenOperation(new UnusedLocalsWizard(refactoring, "Remove Unused Locals", false))
					.run(fPart.getSite().getShell(), "Remove Unused Locals");
		} catch (InterruptedException e) {
			// cancelled
		}
	}
}
