/*
 * Builds the wizard page that gathers a project folder, a file name and six submission fields for
 * a new SubmissionInfo.m. Every text field shares one modify listener, so each edit runs
 * dialogChanged, which checks the fields in a fixed order and sets the error message and page
 * completion together through updateStatus. Each submission field keeps, as its widget data, the
 * name of the format element it is checked against, and those checks run only when
 * PacletDevelopPlugin.validatePacletEditor is true. The wizard reads the results through the
 * getters; all but getDescription read controls that createControl makes.
 */
package com.fenvetra.eclipse.paclet.develop.wizards;

import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * The page of the new submission info file wizard: the folder and name of the file (the
 * selected project and SubmissionInfo.m, where the PacletInfo editor looks for it) and the
 * submission fields, checked against the submission format when the paclet editor validates.
 */
public class NewSubmissionInfoPage extends WizardPage {

	/**
	 * The workbench selection given at construction; only initialize reads it.
	 */
	IStructuredSelection fSelection;
	Text fContainerText;
	Text fFileText;
	Text fDescription;
	Text fAdditionalRequirements;
	Text fKeyFeatures;
	Text fNewInVersion;
	Text fPrice;
	Text fSearchTerms;

	public NewSubmissionInfoPage(IStructuredSelection selection) {
		super("NewSubmissionInfoPage");
		setTitle("Submission Info File");
		// the header shows this message, since getDescription gives the description field
		setMessage("Create the SubmissionInfo.m file of a paclet project.");
		fSelection = selection;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		// Three columns per row: the label, the text, and either the browse button or a second
		// column for the text.
		container.setLayout(new GridLayout(3, false));
		// One listener is shared by all eight text fields, so any edit revalidates the whole page.
		ModifyListener listener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		};

		// The project and file fields pass a null element name, so they carry no format element
		// and are left out of the field checks in dialogChanged.
		fContainerText = createText(container, "&Project:", null, listener);
		Button browse = new Button(container, SWT.PUSH);
		browse.setText("Browse...");
		browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});
		fFileText = createText(container, "&File name:", null, listener);
		fDescription = createText(container, "Description:", "SubmissionDescription", listener);
		fAdditionalRequirements = createText(container, "Additional Requirements:", "AdditionalRequirements", listener);
		fKeyFeatures = createText(container, "Key Features:", "KeyFeatures", listener);
		fNewInVersion = createText(container, "New in Version:", "NewInVersion", listener);
		fPrice = createText(container, "Price:", "Price", listener);
		fSearchTerms = createText(container, "Search Terms:", "SearchTerms", listener);
		initialize();
		// Run once more after all fields exist, so the page opens with its error or completion
		// state set from the prefilled values.
		dialogChanged();
		setControl(container);
	}

	Text createText(Composite container, String label, String formatElementName, ModifyListener listener) {
		new Label(container, SWT.NULL).setText(label);
		Text text = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// the container field leaves its third column to the browse button
		data.horizontalSpan = (label.equals("&Project:")) ? 1 : 2;
		text.setLayoutData(data);
		// dialogChanged reads this name back to pick the format rule, e.g. "Price" for the price
		// field.
		text.setData(formatElementName);
		text.addModifyListener(listener);
		return text;
	}

	/**
	 * The project of the first selected resource becomes the container.
	 */
	void initialize() {
		// With no selection, an empty one, or a first element that is not a resource, the project
		// field stays empty and the page opens with the "must be given" error.
		if (fSelection != null && !fSelection.isEmpty()) {
			Object obj = fSelection.getFirstElement();
			if (obj instanceof IResource) {
				// Any selected resource maps to its project's path, e.g. a file inside project
				// PacletDemo gives /PacletDemo.
				fContainerText.setText(((IResource) obj).getProject().getFullPath().toString());
			}
		}
		fFileText.setText("SubmissionInfo.m");
	}

	void handleBrowse() {
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(),
				ResourcesPlugin.getWorkspace().getRoot(), false, "Select the project of the paclet");
		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			// Only a single chosen container is taken; its result is a Path.
			if (result.length == 1) {
				fContainerText.setText(((Path) result[0]).toString());
			}
		}
	}

	void dialogChanged() {
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));
		// The checks run in this order and the first that fails sets the only message shown: empty
		// project, missing or closed project, empty file name, then the submission fields.
		if (getContainerName().length() == 0) {
			updateStatus("The project of the file must be given.");
			return;
		}
		// The instanceof test also rejects a null lookup result and a path that names a file;
		// isAccessible is false for a closed project.
		if (!(container instanceof IContainer) || !container.isAccessible()) {
			updateStatus("The project of the file must exist and be open.");
			return;
		}
		if (getFileName().length() == 0) {
			updateStatus("The file name must be given.");
			return;
		}
		// When the paclet editor does not validate, any field text passes and only the project and
		// file name are checked.
		if (PacletDevelopPlugin.validatePacletEditor()) {
			Text[] fields = {fDescription, fAdditionalRequirements, fKeyFeatures, fNewInVersion, fPrice, fSearchTerms};
			for (int i = 0; i < fields.length; i++) {
				String element = (String) fields[i].getData();
				if (!PacletModelUtilities.isValidSubmissionInfoElement(element, fields[i].getText())) {
					// The message is the one for the first failing field in the order of this
					// array.
					updateStatus(PacletModelUtilities.getSubmissionErrorMessageForRule(element));
					return;
				}
			}
		}
		updateStatus(null);
	}

	void updateStatus(String message) {
		setErrorMessage(message);
		// The page is complete exactly when there is no error message.
		setPageComplete(message == null);
	}

	public String getContainerName() {
		return fContainerText.getText();
	}

	public String getFileName() {
		return fFileText.getText();
	}

	/**
	 * The submission's description field; before the page has its controls, the page's own
	 * description.
	 */
	public String getDescription() {
		// fDescription is null until createControl has run, so the WizardPage's own description is
		// given then.
		if (fDescription == null) {
			return super.getDescription();
		}
		return fDescription.getText();
	}

	public String getAdditionalRequirements() {
		return fAdditionalRequirements.getText();
	}

	public String getKeyFeatures() {
		return fKeyFeatures.getText();
	}

	public String getNewInVersion() {
		return fNewInVersion.getText();
	}

	public String getPrice() {
		return fPrice.getText();
	}

	/**
	 * The search terms given separated by commas, each trimmed; none for an empty field.
	 */
	public String[] getSearchTerms() {
		// Trimming first makes a field of only spaces count as empty.
		String terms = fSearchTerms.getText().trim();
		if (terms.length() == 0) {
			return new String[0];
		}
		// For " foo, bar baz ,qux" the trimmed text splits into "foo", " bar baz ", "qux", then
		// each is trimmed to "foo", "bar baz", "qux"; empty entries between commas stay, while
		// split drops trailing ones, so "a,,b," gives "a", "", "b".
		String[] res = terms.split(",");
		for (int i = 0; i < res.length; i++) {
			res[i] = res[i].trim();
		}
		return res;
	}
}
