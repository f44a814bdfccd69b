package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.wizards.exts.IExportWizardPage;
import com.fenvetra.eclipse.MEET.wizards.exts.IProjectExportPageProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;

/**
 * Main entry to the export process.
 */
public abstract class ProjectExportWizard extends Wizard implements IExportWizard { /* extends IWorkbenchWizard*/
	/**
	 * Page that allows the user to control the type and contents of the
	 * project Export.
	 */
	ExportWizardPage fMainPage;
	IStructuredSelection fSelection;
	IExportWizardPage[] fExtPages = null;

	/**
	 * Create a new wizard.
	 */
	public ProjectExportWizard(String sectionName) {
		super();		
		// Each wizard keeps its settings in a section named after it, which is created on first
		// use.
		IDialogSettings workbenchSettings = MEETPlugin.getDefault().getDialogSettings();
		IDialogSettings section = workbenchSettings.getSection(sectionName);
		if (section == null) {
			section = workbenchSettings.addNewSection(sectionName);
		}
		setDialogSettings(section);

        IProjectExportPageProvider[] providers = MEETPlugin.getDefault().getProjectExportPageProviders();
        List pageList = new ArrayList();
		for (int i = 0; i < providers.length; i++) {
			IExportWizardPage page = providers[i].getProjectExportPage();
			// Providers may return null, meaning they contribute no page; nulls are left out of
			// the array.
			if (page != null) {
				pageList.add(page);
			}
		}
		fExtPages = (IExportWizardPage[])(pageList.toArray(new IExportWizardPage[pageList.size()]));
	}
	
	/**
	 * The <code>ProjectExportWizard</code> implementation of this
	 * <code>IWizard</code> method performs the export and returns a boolean
	 * indicating success.
	 */
	public boolean performFinish() {
		// The main page performs the whole export, including the work for the extension pages'
		// resources.
		return fMainPage.finish();
	}

	/**
	 * @return the main page of the wizard
	 */
	abstract ExportWizardPage getMainPage();   

	/*
	 * @see Wizard#addPages
	 */
	@Override
	public void addPages() {
		super.addPages();
		
		// The extension pages are handed to the main page before it is added. Adding it first
		// makes it the first page shown.
		fMainPage = getMainPage();		
		fMainPage.setExtraWizardPages(fExtPages);
		addPage(fMainPage);
		if (fExtPages == null) {
		    return;
		} else {
		    for (int i = 0; i < fExtPages.length; i++) {
		        addPage(fExtPages[i]);
		    }
		}
	}
}
