/*
 * Returns the IExportWizardPage a caller should use for exporting projects.
 */
package com.fenvetra.eclipse.MEET.wizards.exts;

public interface IProjectExportPageProvider {
	
	public IExportWizardPage getProjectExportPage();

}
