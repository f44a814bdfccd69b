/*
 * Export wizard whose dialog settings live in the FileExportWizard section and whose main page is
 * a FileExportWizardPage that writes to a folder.
 */
package com.fenvetra.eclipse.MEET.wizards.export;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class ProjectFileExportWizard extends ProjectExportWizard {

	public ProjectFileExportWizard() {
		super("FileExportWizard");
	}
	
	/**
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// getMainPage hands this selection to the page, so init must run before addPages.
		fSelection = selection;
		setWindowTitle("Export");
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.eclipse.MEET.wizards.export.ProjectExportWizard#getMainPage()
	 */
	@Override
	ExportWizardPage getMainPage() {
		return new FileExportWizardPage("Wolfram Export Wizard",
				fSelection);
	}
}
