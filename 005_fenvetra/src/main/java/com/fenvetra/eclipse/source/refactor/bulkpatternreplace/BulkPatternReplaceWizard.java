/*
 * Refactoring wizard with a single page for choosing migrations. It keeps its dialog settings in
 * the plugin section under the same key that the single pattern replace wizard uses. In a test run
 * it finishes and closes itself: the first canFinish call starts a helper thread that hands
 * performFinish and closing back to the UI thread, and canFinish then always reports true.
 * Otherwise finishing is allowed only after the user has moved beyond the first page.
 */
package com.fenvetra.eclipse.source.refactor.bulkpatternreplace;

import com.fenvetra.eclipse.source.SourceRefactorPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.swt.widgets.Display;

/**
 * BulkPatternReplaceWizard provides the RefactoringWizard that will handle
 * user input required by the bulk pattern replace refactoring.
 */
public class BulkPatternReplaceWizard extends RefactoringWizard {

	private final static String PATTERN_REPLACE_WIZARD = "PatternReplaceWizard";
    
	final private String fTitle;
    /**
     * Cleared on the first canFinish call, so the finisher thread starts at most once per wizard.
     */
    private boolean runThread;
    private boolean fTestRun;
    
    /**
	 * @param refactoring
	 * @param title
	 * @param testRun if true, the wizard finishes and closes itself on the first canFinish check
	 */
    public BulkPatternReplaceWizard(Refactoring refactoring, String title, boolean testRun) {
        super(refactoring, 2);
		fTitle= title;
		runThread = testRun;
		fTestRun= testRun;
    }

    /*
     * @see RefactoringWizard#addUserInputPages()
     */
    protected void addUserInputPages() {
        setDefaultPageTitle(fTitle);
        addPage(new BulkPatternReplacePage("Choose migrations"));
        setNeedsProgressMonitor(true);
        
        IDialogSettings workbenchSettings = SourceRefactorPlugin.getDefault().getDialogSettings();
		IDialogSettings section= workbenchSettings.getSection(PATTERN_REPLACE_WIZARD);
		// Creates the section on first use so later runs find it.
		if (section == null)
			section= workbenchSettings.addNewSection(PATTERN_REPLACE_WIZARD);
		setDialogSettings(section);    
    }
    
    public boolean canFinish() {
    	if(runThread) {
    		runThread = false;
    		WizardFinisher finisher = new WizardFinisher(this);
    		
    		finisher.start();
    	}
    	
    	if(fTestRun) {
    		return true;
    	} else {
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
    
    class WizardFinisher extends Thread {
    	BulkPatternReplaceWizard fWizard;
    	
    	WizardFinisher(BulkPatternReplaceWizard wizard) {
    		fWizard = wizard;
    	}
    	
    	public void run() {
    		// syncExec makes the UI thread run the finish while this thread waits. The container
    		// is cast to Dialog in order to close it.
    		Display.getDefault().syncExec(new Runnable() {

				public void run() {
		    		fWizard.performFinish();
		    		
		    		Dialog d = (Dialog)fWizard.getContainer();
		    		d.close();
				}
    			
    		});
    	}
    }
    
    
}
