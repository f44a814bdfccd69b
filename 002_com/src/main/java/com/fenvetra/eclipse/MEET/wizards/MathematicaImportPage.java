/*
 * First page of the notebook import wizard, where the user types or browses for an input file and
 * picks notebook options. Every edit of the path field runs the modify listener, which enables the
 * notebook options only for a .nb path, re-runs validatePage and refreshes the wizard buttons.
 * After construction, validatePage is the only place that sets fPageValid and fInputFilename, so
 * isPageComplete and getFileName reflect the last validation. The option getters read the widgets
 * directly, so they are meaningful only after createControl.
 */
package com.fenvetra.eclipse.MEET.wizards;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * This class define the first page of the notebook import wizard. It is here
 * where the user selects the input file for the import process and specifies
 * some aspects of the import (for example, whether only initialization cells
 * should be imported).
 */
public class MathematicaImportPage extends WizardPage {

	Text inputfileLocation_;

	Button initOnly;
	Button inputOnly;
	Button linearSyntax;
	Button packageCreate;
	
	Group notebookComposite;

	/**
	 * True only when the path names an existing regular file; fInputFilename is non-null exactly
	 * when this is true.
	 */
	boolean fPageValid = false;
	String fInputFilename;
	
	static String fNoInputFileSet = "No input file has been set.";
	static String fNoInputFileNotExist = "The input file does not exist.";

	public MathematicaImportPage(String pageName) {
		super(pageName);
		setPageComplete(false);

		fPageValid = false;
		fInputFilename = null;
	}

	public void createControl(Composite parent) {
		Composite pageComposite = new Composite(parent, SWT.NULL);
		setControl(pageComposite);

		GridLayout layout = new GridLayout();
		pageComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		pageComposite.setLayoutData(data);
		layout.numColumns = 1;

		ModifyListener ml = new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				String text = inputfileLocation_.getText();
				// The suffix test is case-sensitive: model.nb enables the options, while model.m
				// or model.NB disables them.
				if(text.endsWith(".nb")){
					setNotebookEnabled(true);
				}
				else{
					setNotebookEnabled(false);
				}
				validatePage();
				// Makes the container ask isPageComplete again, so Next and Finish follow the new
				// validation.
				getWizard().getContainer().updateButtons();
			}

		};

		Listener bl = new Listener() {

			public void handleEvent(Event event) {
				fileButtonPressed();
			}

		};

		inputfileLocation_ = createBrowseText(pageComposite, "Input filename:",
				ml, bl);

		notebookComposite = new Group(pageComposite, SWT.NONE);
		notebookComposite.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		notebookComposite.setLayoutData(data);
		notebookComposite.setText("Notebook Import");
		layout = new GridLayout();
		layout.numColumns = 2;
		notebookComposite.setLayout(layout);

		initOnly = new Button(notebookComposite, SWT.RADIO);
		initOnly.setText("Initialization cells");

		inputOnly = new Button(notebookComposite, SWT.RADIO);
		inputOnly.setText("Input cells");
		inputOnly.setSelection(true);
		
		linearSyntax = new Button(notebookComposite, SWT.CHECK);
		linearSyntax.setSelection(false);
		linearSyntax.setText("Keep linear syntax");
		
		packageCreate = new Button(notebookComposite, SWT.CHECK);
		packageCreate.setText("Create package");
		packageCreate.setSelection(false);
		
		// The options start disabled because the field starts empty, which is not a .nb path.
		setNotebookEnabled(false);

		// Runs after the text field exists, since validatePage reads it; with the empty field it
		// shows the no-input-file message.
		validatePage();
	}

	Text createBrowseText(Composite parent, String text,
			ModifyListener textlistener, Listener buttonlistener) {
		Composite browseComposite = new Composite(parent, 16);

		GridLayout layout = new GridLayout();
		browseComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		browseComposite.setLayoutData(data);

		layout.numColumns = 3;
		layout.horizontalSpacing = 20;

		Label label = new Label(browseComposite, SWT.NULL);
		label.setText(text);

		Text textField = new Text(browseComposite, SWT.BORDER);
		textField.addModifyListener(textlistener);
		data = new GridData(GridData.FILL_HORIZONTAL);
		textField.setLayoutData(data);

		Button button = new Button(browseComposite, SWT.PUSH);
		button.setText("Browse");
		button.addListener(SWT.Selection, buttonlistener);

		return textField;
	}

	void setNotebookEnabled(boolean state){
		notebookComposite.setEnabled(state);
		initOnly.setEnabled(state);
		inputOnly.setEnabled(state);
		linearSyntax.setEnabled(state);
		packageCreate.setEnabled(state);
	}
	
	void fileButtonPressed() {
		// Start the dialog from the directory given in the input field,
		// if it names one
		String text = inputfileLocation_.getText();
		File startingDirectory = new File(text);
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);

		// If the field holds an existing directory, it is given to the dialog as the start; a file
		// path or nonexistent text is ignored.
		if (startingDirectory.exists() && startingDirectory.isDirectory())
			dialog.setFileName(startingDirectory.getPath());

		String file = dialog.open();
		// open returns null when the dialog is cancelled, leaving the field unchanged; setting the
		// text fires the modify listener and so revalidates.
		if (file != null) {
			file = file.trim();
			inputfileLocation_.setText(file);
		}
	}

	public String getFileName() {
		return fInputFilename;
	}

	/**
	 * Returns 1 when only initialization cells are imported, 0 for input cells.
	 */
	public int getNotebookMode() {
		// Reads the radio buttons even while they are disabled, so a non-notebook input still
		// reports whichever button was last selected, 0 by default.
		if (initOnly.getSelection()) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public boolean getLinearSyntax(){
		return linearSyntax.getSelection();	
	}
	
	public boolean getPackageCreate(){
		return packageCreate.getSelection();
	}

	public boolean isPageComplete() {
		return fPageValid;
	}

	void validatePage() {
		fPageValid = false;
		fInputFilename = null;

		String text = inputfileLocation_.getText();
		setMessage(null);
		setErrorMessage(null);

		// An empty or blank path gives an info message rather than an error.
		if ((text == null) || (text.trim().length() == 0)) {
			setMessage(fNoInputFileSet);
			setErrorMessage(null);
			return;
		} else {
			File f = new File(text);
			// A path that does not exist is the only case reported as an error; a directory,
			// checked next, is treated like no input file set.
			if(!f.exists()){
				setMessage(null);
				setErrorMessage(fNoInputFileNotExist);	
				return;
			}
			if (!f.isFile()) {
				setMessage(fNoInputFileSet);
				setErrorMessage(null);
				fPageValid = false;
				return;
			}
		}
		// Ok, then all is fine
		fInputFilename = text;
		fPageValid = true;
	}
}
