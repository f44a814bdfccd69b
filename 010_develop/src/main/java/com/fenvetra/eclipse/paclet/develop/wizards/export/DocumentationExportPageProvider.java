package com.fenvetra.eclipse.paclet.develop.wizards.export;

import com.fenvetra.eclipse.MEET.wizards.exts.IExportWizardPage;
import com.fenvetra.eclipse.MEET.wizards.exts.IProjectExportPageProvider;

/**
 * Adds the documentation page to the project export wizard, a new page for each wizard.
 */
public class DocumentationExportPageProvider implements IProjectExportPageProvider {

	public IExportWizardPage getProjectExportPage() {
		// A new page for each call, so two wizards never share one page.
		return new DocumentationProjectExportWizardPage();
	}
}
