/*
 * Wizard input page whose control is the pattern/transformation form, wired to the wizard's
 * PatternReplace refactoring and dialog settings.
 */
package com.fenvetra.eclipse.source.refactor.refactorings.patternreplace;

import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * Input page for the replace/transform action.
 */
public class PatternTransformInputPage extends UserInputWizardPage {
	private PatternReplace fRefactoring;

	/**
	 * Create a new PatternTransformInputPage.
	 * @param name page name
	 */
	public PatternTransformInputPage(String name) {
		super(name);
	}

	public void createControl(Composite parent) {
		// The cast requires the wizard's refactoring to be a PatternReplace; the page is marked
		// complete at once, so no input check happens here.
		fRefactoring = (PatternReplace) getRefactoring();
		Composite result = new PatternTemplateEntryComponent(parent, SWT.NONE, getDialogSettings(), fRefactoring);
		setPageComplete(true);
		parent.setSize(new Point(400, 300));
		setControl(result);
	}
}
