/*
 * Builds a wizard page with an application-name field and two checkboxes, create application and
 * create test notebook, both checked at start. Every edit of the name re-evaluates completion,
 * which needs a non-empty name. On paint, the name is filled once from the project name of the
 * wizard's starting page when that page is a WizardNewProjectCreationPage. Contributors given to
 * the constructor add their own controls to the same container. The getters read the widgets
 * directly, so they work only after createControl has run.
 */
package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.wizards.exts.IApplicationWizardContributor;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class ApplicationDetailsWizardPage extends WizardPage {

    private Text applicationText;

	/**
	 * Set on the first copy of the project name, so later repaints don't overwrite what the user
	 * has typed since.
	 */
	boolean appNameSet = false;

	boolean createContents = false;

	Button createApplicationButton;

	Button createNotebookButton;
	
	IApplicationWizardContributor[] fApplicationWizardContributers;

	/** Constructs an instance of the ApplicationDetailsWizardPage class.
	 * @param contribs The list of IApplicationWizardContributor extensions to draw from.
	 */
	public ApplicationDetailsWizardPage(IApplicationWizardContributor[] contribs) {
		super("wizardPage");
		setTitle("Application details.");
		setDescription("Enter the name of the application to be created.");
		fApplicationWizardContributers = contribs;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Two columns pair each label with the control created right after it.
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		Label label = new Label(container, SWT.NULL);
		label.setText("&Application name:");

		applicationText = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		applicationText.setLayoutData(gd);
		applicationText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		label = new Label(container, SWT.NULL);
		label.setText("&Create application:");
		createApplicationButton = new Button(container, SWT.CHECK);
		createApplicationButton.setSelection(true);
		createApplicationButton.addSelectionListener(new ButtonListener());
		label = new Label(container, SWT.NULL);
		label.setText("&Create test notebook:");
		createNotebookButton = new Button(container, SWT.CHECK);
		createNotebookButton.setSelection(true);
		createNotebookButton.addSelectionListener(new ButtonListener());
		// Runs once before any edit, so the page starts incomplete while the field is empty.
		dialogChanged();
		// Paint happens once the page is shown, after the user has filled in the starting page;
		// the setText in setApplicationName fires modifyText, which updates completion.
		container.addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				setApplicationName();
			}
		});
		// Contributor controls go into the same two-column grid, below the checkboxes.
		for (int i = 0; i < fApplicationWizardContributers.length; i++) {
			fApplicationWizardContributers[i].createControl(container);
		}
		setControl(container);
	}
	
	class ButtonListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
			buttonChanged(e);
		}

		public void widgetSelected(SelectionEvent e) {
			buttonChanged(e);
		}
		
	}
	
	void buttonChanged(SelectionEvent e) {
	}

	public void setApplicationName() {
		IWizardPage startPage = getWizard().getStartingPage();
		// Returns before appNameSet is set, so with another starting page type every repaint
		// checks again and never copies a name.
		if (!(startPage instanceof WizardNewProjectCreationPage)) {
			return;
		}
		if (appNameSet) {
			return;
		}
		appNameSet = true;
		String name = (((WizardNewProjectCreationPage) startPage)).getProjectName();
		applicationText.setText(name);
	}
	/**
	 * Marks the page complete when an application name is set.
	 */

	private void dialogChanged() {
		String appName = getApplicationName();
		updateStatus(appName);
	}

	private void updateStatus(String applicationName) {
		// An empty name keeps the Next/Finish buttons disabled.
		setPageComplete(applicationName != null
				&& applicationName.length() > 0);
	}

	public String getApplicationName() {
		return applicationText.getText();
	}

	public boolean getCreateApplication() {
		return createApplicationButton.getSelection();
	}

	public boolean getCreateNotebook() {
		return createNotebookButton.getSelection();
	}
}
