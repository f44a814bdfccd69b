/*
 * Shows the fields of a submission model as a two-column form of labelled text boxes plus an
 * encode check box, and pushes each user edit back into the model. fillFields copies the model
 * values into the widgets while fUpdatingFields is set, so the modify and selection listeners
 * ignore the changes it makes. It runs when the form is built and again each time the page becomes
 * active. Each user edit is checked, stored through the setter that matches its widget, and marks
 * the page dirty; doSave clears that flag.
 */
package com.fenvetra.eclipse.paclet.develop.editors;

import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.exprmodel.ExprModelException;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelUtilities;
import com.fenvetra.eclipse.paclet.develop.models.SubmissionModel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * The fields of SubmissionInfo.m. An edit goes into the submission model, which writes the
 * submission source page; each field is checked against the submission format when the paclet
 * editor validates.
 */
public class SubmissionsPage extends FormPage {

	SubmissionModel fModel;
	Text fDescription;
	Text fAdditionalRequirements;
	Text fKeyFeatures;
	Text fNewInVersion;
	Text fPrice;
	Text fSearchTerms;
	Button fEncode;
	/**
	 * True while the code itself fills the widgets, so that their listeners neither write the
	 * values back nor dirty the page.
	 */
	boolean fUpdatingFields = false;
	boolean fDirty = false;

	/**
	 * The file is read once here, so a file that cannot be read keeps the page out.
	 */
	public SubmissionsPage(FormEditor editor, IFile file, String id, String title) throws ExprModelException {
		super(editor, id, title);
		fModel = new SubmissionModel(file);
	}

	/**
	 * Replaces the model, but the widgets show the new values only at the next fillFields, that
	 * is, when the page is next activated.
	 */
	public void setSubmissionModel(SubmissionModel model) {
		fModel = model;
	}

	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();
		// Two columns: each row is a label followed by its field.
		parent.setLayout(new GridLayout(2, false));
		form.setText("Submission");

		FieldListener listener = new FieldListener();
		// Set before the widgets exist, so modify events fired while they are built are ignored.
		// fillFields clears it at the end of this method.
		fUpdatingFields = true;
		fDescription = createText(toolkit, parent, "Description:", "SubmissionDescription", true, listener);
		fAdditionalRequirements = createText(toolkit, parent, "Additional Requirements:", "AdditionalRequirements", false, listener);
		fKeyFeatures = createText(toolkit, parent, "Key Features:", "KeyFeatures", true, listener);
		fNewInVersion = createText(toolkit, parent, "New in Version:", "NewInVersion", false, listener);
		fPrice = createText(toolkit, parent, "Price:", "Price", false, listener);
		fSearchTerms = createText(toolkit, parent, "Search Terms:", "SearchTerms", false, listener);
		// An empty label fills the label column, so the check box lands in the field column.
		toolkit.createLabel(parent, "");
		fEncode = toolkit.createButton(parent, "Encode the package files", SWT.CHECK);
		fEncode.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (fUpdatingFields) return;
				fModel.setEncode(fEncode.getSelection());
				setDirty();
			}
		});
		fillFields();
	}

	Text createText(FormToolkit toolkit, Composite parent, String label, String formatElementName, boolean multi, FieldListener listener) {
		toolkit.createLabel(parent, label);
		Text text = toolkit.createText(parent, "", multi ? SWT.MULTI | SWT.WRAP | SWT.BORDER : SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		if (multi) data.heightHint = 60;
		text.setLayoutData(data);
		// The format element name stored on the widget is what checkField reads back, both to
		// validate the text and to key its message.
		text.setData(formatElementName);
		text.addModifyListener(listener);
		return text;
	}

	void setText(Text text, String value) {
		// A null model value shows as an empty field.
		text.setText(value == null ? "" : value);
	}

	void fillFields() {
		fUpdatingFields = true;
		setText(fDescription, fModel.getDescription());
		setText(fAdditionalRequirements, fModel.getAdditionalRequirements());
		setText(fKeyFeatures, fModel.getKeyFeatures());
		setText(fNewInVersion, fModel.getNewInVersion());
		setText(fPrice, fModel.getPrice());
		setText(fSearchTerms, fModel.getSearchTermsString());
		fEncode.setSelection(fModel.getEncode());
		fUpdatingFields = false;
	}

	public void setActive(boolean active) {
		super.setActive(active);
		// fDescription is null until createFormContent has run, so activating the page before its
		// form is built skips the refill.
		if (active && fDescription != null) {
			fillFields();
		}
	}

	class FieldListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			if (fUpdatingFields) return;
			Text src = (Text) e.getSource();
			// Checking does not stop the edit: an invalid value is still stored in the model and
			// only flagged on the form.
			checkField(src);
			String value = src.getText();
			// Search terms are stored as the raw field text, while fillFields shows them through
			// getSearchTermsString.
			if (src == fDescription) fModel.setDescription(value);
			else if (src == fAdditionalRequirements) fModel.setAdditionalRequirements(value);
			else if (src == fKeyFeatures) fModel.setKeyFeatures(value);
			else if (src == fNewInVersion) fModel.setNewInVersion(value);
			else if (src == fPrice) fModel.setPrice(value);
			else if (src == fSearchTerms) fModel.setSearchTerms(value);
			setDirty();
		}
	}

	void checkField(Text text) {
		// When validation is off, this returns before removeMessages, so messages already on the
		// field stay in place.
		if (!PacletDevelopPlugin.validatePacletEditor()) return;
		String element = (String) text.getData();
		// The field's old message is removed first, so a corrected value clears its error and an
		// invalid one shows a single message, keyed by the element name.
		getManagedForm().getMessageManager().removeMessages(text);
		if (!PacletModelUtilities.isValidSubmissionInfoElement(element, text.getText())) {
			getManagedForm().getMessageManager().addMessage(element,
					PacletModelUtilities.getSubmissionErrorMessageForRule(element), null, IMessageProvider.ERROR, text);
		}
	}

	void setDirty() {
		// Only the first change notifies the managed form; later edits find fDirty already set.
		if (fDirty) return;
		fDirty = true;
		getManagedForm().dirtyStateChanged();
	}

	public boolean isDirty() {
		return fDirty;
	}

	public void doSave(IProgressMonitor monitor) {
		// Only clears the page flag and notifies the form if there is one; the field values were
		// already handed to the model at each edit.
		fDirty = false;
		IManagedForm form = getManagedForm();
		if (form != null) form.dirtyStateChanged();
	}
}
