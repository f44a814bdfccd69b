/*
 * Extends the project creation page with a "Project resources" group holding two checkboxes,
 * create code and create test notebook, both checked at start. The group goes below the controls
 * the superclass builds. The getters read the checkboxes directly, so they work only after
 * createControl has run.
 */
package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.utilities.ResourceMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class BasicProjectMainPage extends NewProjectCreationPage {
	Button createCodeContentsButton;
	Button createNotebookContentsButton;

	BasicProjectMainPage(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.dialogs.WizardNewProjectCreationPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		super.createControl(parent);
		// getControl returns the composite that super.createControl just built, so that call must
		// come first for the group to have a parent.
		Composite control = (Composite) getControl();
		createProjectContentsGroup(control);
	}

	private final void createProjectContentsGroup(Composite parent) {
		Group container= new Group(parent, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.numColumns= 1;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		container.setFont(parent.getFont());
		// The group title comes from a ResourceMessages lookup keyed by the literal text.
		container.setText(ResourceMessages.getString("Project resources"));
		createCodeContentsButton = new Button(container, SWT.CHECK);
		createCodeContentsButton.setSelection(true);
		createCodeContentsButton.addSelectionListener(newListener());
		createCodeContentsButton.setText("&Create code:");
		createNotebookContentsButton = new Button(container, SWT.CHECK);
		createNotebookContentsButton.setSelection(true);
		createNotebookContentsButton.addSelectionListener( newListener());
		createNotebookContentsButton.setText("&Create test notebook:");

	}
	
	/**
	 * Each button gets its own listener; both selection kinds forward to buttonChanged, whose body
	 * is empty in this class.
	 */
	SelectionListener newListener() {
		SelectionListener list = new SelectionListener () {

			public void widgetDefaultSelected(SelectionEvent e) {
				buttonChanged(e);
			}

			public void widgetSelected(SelectionEvent e) {
				buttonChanged(e);
			}
			
		};
		return list;
	}

	void buttonChanged(SelectionEvent e) {
	}

	public boolean getCreateCodeContents() {
		return createCodeContentsButton.getSelection();
	}

	public boolean getCreateNotebookContents() {
		return createNotebookContentsButton.getSelection();
	}

}
