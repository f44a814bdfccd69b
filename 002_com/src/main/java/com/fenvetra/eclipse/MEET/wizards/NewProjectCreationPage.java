package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.utilities.StringUtilities;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * The "New Project" wizard page allows setting the project name
 * and an optional alternate location.
 */
public class NewProjectCreationPage extends WizardNewProjectCreationPage {

	/**
	 * Creates a new project creation wizard page.
	 * 
	 * @param pageName the name of this page
	 */
	public NewProjectCreationPage(String pageName) {
		super(pageName);
	}
		
	/**
     * Validates the inputs for this page, and updates the enablement of the Next and Finish buttons in this page's wizard.
     *
     * @return <code>true</code> if the page is valid, <code>false</code> otherwise
     */
    protected boolean validatePage() {
        // Main validation first -- name, location are ok -- done by super class
        boolean valid = super.validatePage();
        // Returning here keeps the superclass error message in place of the name check.
        if (!valid) {
            return valid;
        }

        // Validate that the project name only contains valid characters.
        String projectName = getProjectName();
        // This runs only after the superclass accepts the name. Any non-OK severity, including a
        // warning, rejects the page and shows the status message.
        IStatus test = StringUtilities.validateName(projectName,
        		"A project name");
        if (test.getSeverity() != IStatus.OK) {
        	setErrorMessage(test.getMessage());
        	return false;
        }
			
        return true;
    }
}
