package com.fenvetra.eclipse.MEET.wizards.exts;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * Export page that builds its export list from the names of the projects the user selected.
 * Callers should check isPageActive before relying on the list it returns.
 */
public interface IExportWizardPage extends IWizardPage 
{
	/**
	 * Any descendants of this implementation must be able to calculate the
	 * export list from having the selected projects.
	 * @param projectsToExport set of values, each value is a String representing
	 * the name of an IProject that has been selected to be exported.
	 * @param destinationFullPathName name of path to place the exported file
	 */
	public void setSelectedProjects(Set projectsToExport, String destinationFullPathName);
	
	/**
	 * Gets the export list in a <CODE>List</CODE> of <CODE>ProjectExportHolder</CODE>
	 * objects.
	 * @see com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder
	 */
	public List getExportResources();
	
	/**
	 * @return true if the page is still active; false otherwise
	 */
	public boolean isPageActive();

}
