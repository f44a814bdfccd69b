/*
 * Serves as a base for optional wizard pages that stay in the page sequence but can be switched
 * off: each page carries an active flag, and navigation from either page type passes over inactive
 * pages.
 */
package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.wizards.exts.IExportWizardPage;

import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Listener;

abstract public class ExtraWizardPage extends WizardPage implements IExportWizardPage, ICheckStateListener, ISelectionChangedListener, Listener {

	protected static int PREFERRED_HEIGHT = 100;
	protected static int PREFERRED_WIDTH = 150;
	protected final static int SIZING_TEXT_FIELD_WIDTH = 150;
	
	/**
	 * Starts false, so a new page is skipped by navigation and does not enable Next on the export
	 * page until setPageActive(true) is called.
	 */
	boolean fPageActive = false;
	
	public ExtraWizardPage(String pageName) {
		super(pageName);
	}
	
	@Override
	public boolean isPageActive() {
		return fPageActive;
	}

	public void setPageActive(boolean pageActive) {
		fPageActive = pageActive;
	}
	
	/* (non-Javadoc)
	 * Method declared on IWizardPage.
	 */
	@Override
	public IWizardPage getNextPage() {
		// Skipping recurses through runs of inactive pages; if an inactive page is last, this
		// returns null.
		IWizardPage page = super.getNextPage();
		if(page == null) return page; // last page
		if(page instanceof ExtraWizardPage && !((ExtraWizardPage)page).isPageActive())
			return page.getNextPage();
		return page;
	}


}
