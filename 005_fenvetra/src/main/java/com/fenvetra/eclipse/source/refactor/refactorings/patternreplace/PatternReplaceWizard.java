/*
 * Refactoring wizard with one page for entering a pattern and its transformation. It keeps its
 * dialog settings in the plugin section named PatternReplaceWizard, which is created on first use.
 * Finishing is enabled only when the current page has a previous page, that is, once the user is
 * past the input page; with no current page the base class rule applies.
 */
package com.fenvetra.eclipse.source.refactor.refactorings.patternreplace;

import com.fenvetra.eclipse.source.SourceRefactorPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;

/**
 * PatternReplaceWizard provides the RefactoringWizard that will handle
 * user input required by the PatternReplace refactoring.
 */
public class PatternReplaceWizard extends RefactoringWizard {

	private final static String PATTERN_REPLACE_WIZARD = "PatternReplaceWizard";
    
    /**
	 * @param refactoring
	 */
	public PatternReplaceWizard(Refactoring refactoring) {
        super(refactoring, 2);
    }

    /*
     * @see RefactoringWizard#addUserInputPages()
     */
    protected void addUserInputPages() {
        setDefaultPageTitle("Wolfram Language Expression Find/Replace");
        addPage(new PatternTransformInputPage("Enter Pattern/Transformation"));
        setNeedsProgressMonitor(true);
        
        IDialogSettings workbenchSettings= SourceRefactorPlugin.getDefault().getDialogSettings();
		IDialogSettings section= workbenchSettings.getSection(PATTERN_REPLACE_WIZARD);
		if (section == null)
			section= workbenchSettings.addNewSection(PATTERN_REPLACE_WIZARD);
		setDialogSettings(section);    
    }
    
    /*
     * @see RefactoringWizard#canFinish()
     */
    public boolean canFinish() {
    	IWizardPage page= getContainer().getCurrentPage();
    	if (page == null)
    		return super.canFinish();
    	// finishing is only allowed once past the first page
    	if (page.getPreviousPage() != null)
    		return true;
    	else
    		return false;
    }    
}
