/*
 * Gives the project export wizard its J/Link page; each call to getProjectExportPage builds a new
 * JLinkProjectExportWizardPage, so callers never share a page instance.
 */
package com.fenvetra.eclipse.jlink.exts;

import com.fenvetra.eclipse.MEET.wizards.exts.IExportWizardPage;
import com.fenvetra.eclipse.MEET.wizards.exts.IProjectExportPageProvider;
import com.fenvetra.eclipse.jlink.wizards.export.JLinkProjectExportWizardPage;

/**
 * ExportWizardPageProvider
 * provides the extended wizard page for JLink projects.
 */
public class ExportWizardPageProvider implements IProjectExportPageProvider
{

    public IExportWizardPage getProjectExportPage()
    {
        return new JLinkProjectExportWizardPage();
    }

}
