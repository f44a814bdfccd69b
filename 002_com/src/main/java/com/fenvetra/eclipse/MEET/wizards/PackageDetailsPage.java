/*
 * Wizard page for a new package file that collects a package context and a comma-separated list of
 * imported contexts. Each keystroke in either field runs dialogChanged, which validates both
 * fields and tells the owning wizard through setCanFinish whether Finish may be pressed.
 * processNeedsListImpl turns the import list into a braced, quoted list and is used both by
 * validation and by getNeedsList.
 */
package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.utilities.StringUtilities;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PackageDetailsPage extends WizardPage {
	
	NewPackageFileWizard fWizard;
	
	private Text packageNameText_;
	private Text needsListText_;
	
	/**
	 * Constructor for PackageDetailsPage.
	 * @param wizard the wizard whose finish state this page controls
	 */
	protected PackageDetailsPage(NewPackageFileWizard wizard) {
		super("packageDetails");
		fWizard = wizard;
		setTitle("Wolfram Language package file");
		setDescription("Enter details about the new package.");
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		Label label = new Label(container, SWT.NULL);
		label.setText("Package Context");

		packageNameText_ = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		packageNameText_.setLayoutData(gd);
		packageNameText_.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		Label labelNeeds = new Label(container, SWT.NULL);
		labelNeeds.setText("Package Imports (comma separated)");

		needsListText_ = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		needsListText_.setLayoutData(gd);
		needsListText_.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		
		setControl(container);
	}

	private void dialogChanged() {
		String packageContext = packageNameText_.getText();
		// An empty context blocks finishing without showing an error message.
		if (packageContext.length() == 0) {
			setErrorMessage(null);
			fWizard.setCanFinish(false);
			return;
		}
		
		IStatus test = StringUtilities.validateContext(packageContext);
		if (test.getSeverity() != IStatus.OK){
			setErrorMessage(test.getMessage());
			fWizard.setCanFinish(false);
			return;
		}
		
		setErrorMessage(null);
		
		String needsList = needsListText_.getText();
		// An empty import list is allowed; only the context needs to be valid.
		if (needsList.length() == 0) {
			setErrorMessage(null);
			fWizard.setCanFinish(true);
			return;
		}
		
		try {
			needsList = processNeedsListImpl(needsList);
		}
		catch (BadContextException e){
			setErrorMessage(e.getMessage());
			needsList = null;		
		}
		
		// null means either a bad context or a list with no non-blank entries; the latter blocks
		// finishing with no error message shown.
		if (needsList == null) {
			fWizard.setCanFinish(false);
			return;
		}		
		setErrorMessage(null);
		fWizard.setCanFinish(true);		
	}
	
	class BadContextException extends Exception {
		BadContextException(String txt){
			super(txt);
		}
	}
	
	/**
	 * Example, assuming each name passes validateContext: "A`, B`" is split, trimmed and quoted to
	 * ' "A`", "B`"', then wrapped to ' { "A`", "B`"}'. The first entry that fails validation
	 * aborts with its status message.
	 */
	String processNeedsListImpl(String needsList) throws BadContextException {
		String[] args = needsList.split(",");
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < args.length; i++){
			String elem = args[i].trim();
			
			// Verify context validity
			IStatus test = StringUtilities.validateContext(elem);
			if (test.getSeverity() != IStatus.OK){
				throw(new BadContextException(test.getMessage()));
			}
			int severity = test.getSeverity();
			if (severity == IStatus.OK ) { // Skip blank entries
				// Blank entries, such as the gap in "A`,,B`", add nothing when validateContext
				// accepts them.
				if (elem.length() > 0){
					if (res.length() > 0)
						res.append(',');
					res.append(" \"");
					res.append(elem);
					res.append('"');
				}
			}
		}
		// Returns null when every entry was blank.
		if (res.length() == 0) {
			return null;
		}
		res.insert(0, " {");
		res.append('}');
		return res.toString();
	}
	
	public String getPackageName(){
		return packageNameText_.getText();
	}
	
	/**
	 * Returns null for an invalid list or for one with only blank entries.
	 */
	public String getNeedsList(){
		try {
			return processNeedsListImpl(needsListText_.getText());
		}
		catch (BadContextException e){
			return null;
		}
	}
}
