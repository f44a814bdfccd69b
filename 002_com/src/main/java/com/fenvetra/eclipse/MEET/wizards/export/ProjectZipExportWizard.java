package com.fenvetra.eclipse.MEET.wizards.export;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class ProjectZipExportWizard extends ProjectExportWizard {

	public ProjectZipExportWizard() {
		// the dialog settings section, which keeps the archive destination history
		super("ZipExportWizard");
	}

	/**
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		fSelection = selection;
		setWindowTitle(ExportWizardUtilities.fWindowTitle);
	}

	@Override
	ExportWizardPage getMainPage() {
		return new ZipExportWizardPage("Wolfram Archive Export Wizard", fSelection);
	}
}
