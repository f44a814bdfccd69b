/*
 * Lets the workbench open the bulk pattern replace wizard on a resource picked in a view. The
 * workbench hands over the active part through setActivePart and each selection through
 * selectionChanged, which keeps the resource the first selected element adapts to. run then
 * gathers the contributed pattern problem definitions and the ones stored in the plug-in's
 * preference store, keeps those with a non-blank template, and passes them with the resource to
 * the refactoring the wizard drives. run does nothing without a resource, and it takes the shell
 * from the part, so setActivePart must have been called first.
 */
package com.fenvetra.eclipse.source.refactor.bulkpatternreplace;

import com.fenvetra.eclipse.source.SourceRefactorPlugin;
import com.fenvetra.eclipse.source.preferences.PatternProblemFixesPage;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Opens the bulk pattern replace wizard on the selected resource, offering every pattern problem
 * (contributed or the user's own) that has a replacement.
 */
public class BulkPatternReplaceAction implements IObjectActionDelegate {

	private IWorkbenchPart fPart;
	private IResource fResource;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		fPart = targetPart;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			// A selection that is not structured leaves the last resource in place; a first
			// element that is not adaptable clears it, and run then returns at once.
			fResource = (element instanceof IAdaptable) ? ((IAdaptable) element).getAdapter(IResource.class) : null;
		}
	}

	public void run(IAction action) {
		if (fResource == null) {
			return;
		}
		// Contributed definitions go in first, then the user's own; the LinkedHashSet keeps that
		// order and holds an entry equal to one already added only once.
		List definitions = new ArrayList();
		definitions.addAll(PatternProblemDetector.getAllContributedPatternProblemDefinitions());
		definitions.addAll(PatternProblemFixesPage.getPatternProblemDefinitions(SourceRefactorPlugin.getDefault().getPreferenceStore()));
		Set patterns = new LinkedHashSet();
		for (Iterator iter = definitions.iterator(); iter.hasNext();) {
			PatternProblemDefinition def = (PatternProblemDefinition) iter.next();
			// A null, empty or whitespace-only template, e.g. "  ", whose trim() has length 0,
			// leaves the definition out.
			if (def.getTemplate() != null && def.getTemplate().trim().length() > 0) {
				patterns.add(def);
			}
		}
		BulkPatternReplaceRefactoring refactoring = new BulkPatternReplaceRefactoring(fResource, patterns);
		try {
			// RefactoringWizardOpenOperation.run throws InterruptedException when the operation is
			// cancelled; it is swallowed so the action simply ends.
			new RefactoringWizardOpenOperation(new BulkPatternReplaceWizard(refactoring, "Bulk Pattern Replace", false))
					.run(fPart.getSite().getShell(), "Bulk Pattern Replace");
		} catch (InterruptedException e) {
			// cancelled
		}
	}
}
