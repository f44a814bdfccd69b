/*
 * Supplies the superclass with the wizard name and an archive main page built on the workbench
 * selection.
 */
package com.fenvetra.eclipse.MEET.wizards.export;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

/**
 * Exports a project to a zip or tar archive.
 */
public class ProjectZipExportWizard extends ProjectExportWizard {

	public ProjectZipExportWizard() {
		super("ZipExportWizard");
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// getMainPage reads this selection, so init must run before the page is built.
		fSelection = selection;
		setWindowTitle(ExportWizardUtilities.fWindowTitle);
	}

	@Override
	ExportWizardPage getMainPage() {
		return new ZipExportWizardPage("Archive Export Wizard", fSelection);
	}
}
