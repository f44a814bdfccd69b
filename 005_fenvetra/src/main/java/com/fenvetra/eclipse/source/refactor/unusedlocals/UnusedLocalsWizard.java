/*
 * Refactoring wizard for the unused locals refactoring that adds no input pages of its own:
 * addUserInputPages only sets the default page title, requests a progress monitor and attaches a
 * dialog settings section.
 */
package com.fenvetra.eclipse.source.refactor.unusedlocals;

import com.fenvetra.eclipse.source.SourceRefactorPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;

/**
 * Wizard for the unused locals refactoring
 */
public class UnusedLocalsWizard extends RefactoringWizard {
	/**
	 * Name of the settings section under the plugin's dialog settings, in which this wizard's
	 * settings are kept.
	 */
	private static final String PATTERN_REPLACE_WIZARD= "PatternReplaceWizard";

	private final String fTitle;
	private boolean runThread;
	private boolean fTestRun;

	public UnusedLocalsWizard(Refactoring refactoring, String title, boolean testRun) {
		super(refactoring, RefactoringWizard.WIZARD_BASED_USER_INTERFACE);
		fTitle= title;
		runThread = testRun;
		fTestRun = testRun;
	}

	protected void addUserInputPages() {
		setDefaultPageTitle(fTitle);
		setNeedsProgressMonitor(true);
		// Place the dialog settings into a section.
		IDialogSettings workbenchSettings= SourceRefactorPlugin.getDefault().getDialogSettings();
		IDialogSettings section= workbenchSettings.getSection(PATTERN_REPLACE_WIZARD);
		// The section is created on first use and reused afterwards.
		if (section == null)
			section= workbenchSettings.addNewSection(PATTERN_REPLACE_WIZARD);
		setDialogSettings(section);
	}
}
