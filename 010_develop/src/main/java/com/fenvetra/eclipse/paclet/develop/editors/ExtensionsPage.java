/*
 * Shows the model's extensions in a table, with a column beside it holding a kind chooser and Add
 * and Remove buttons. The page registers as a listener when it gets its model. Add and Remove only
 * call the model; the table is refilled from the model's change events and never directly by the
 * buttons.
 */
package com.fenvetra.eclipse.paclet.develop.editors;

import com.fenvetra.eclipse.paclet.develop.extensions.PacletExtension;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelChangeEvent;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelChangeEventListener;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Lists the extensions of the paclet with their arguments; an extension of a known kind can be
 * added and the selected one removed. Both change the paclet source, which the source page saves.
 */
public class ExtensionsPage extends PacletInfoEditorPage implements PacletModelChangeEventListener {

	/**
	 * Made in createFormContent; they stay null until then.
	 */
	TableViewer fViewer;
	Combo fKindCombo;
	Button fAddButton;
	Button fRemoveButton;

	public ExtensionsPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	/**
	 * Registering here, before the form is built, means events can arrive before the table exists;
	 * updateViewer copes with that.
	 */
	public void setPacletModel(PacletModel model) {
		super.setPacletModel(model);
		model.addChangeEventListener(this);
	}

	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();
		// Two columns: the heading label spans both, the table takes the left and the button
		// column the right.
		parent.setLayout(new GridLayout(2, false));
		form.setText("Extensions");

		toolkit.createLabel(parent, "The extensions of this paclet:").setLayoutData(spanTwo());

		// SINGLE selection, so Remove acts on one extension at a time.
		fViewer = new TableViewer(toolkit.createTable(parent, SWT.BORDER | SWT.SINGLE));
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 400;
		data.heightHint = 200;
		fViewer.getTable().setLayoutData(data);
		fViewer.setContentProvider(ArrayContentProvider.getInstance());
		fViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return getExtensionText((PacletExtension) element);
			}
		});

		Composite buttons = toolkit.createComposite(parent);
		buttons.setLayout(new GridLayout(1, false));
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		// The items follow the order of getKnownExtensions, and the Add handler maps the chosen
		// index back through that same order.
		fKindCombo = new Combo(buttons, SWT.READ_ONLY);
		PacletExtension[] known = fModel.getKnownExtensions();
		for (int i = 0; i < known.length; i++) {
			fKindCombo.add(known[i].getExtensionName());
		}
		fKindCombo.select(0);
		fAddButton = toolkit.createButton(buttons, "Add", SWT.PUSH);
		fAddButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fAddButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				PacletExtension known = fModel.getKnownExtensions()[fKindCombo.getSelectionIndex()];
				fModel.addExtension(known.createExtension(fModel));
			}
		});
		fRemoveButton = toolkit.createButton(buttons, "Remove", SWT.PUSH);
		fRemoveButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With nothing selected the first element is null, and Remove does nothing.
				Object ext = ((IStructuredSelection) fViewer.getSelection()).getFirstElement();
				if (ext != null) {
					fModel.removeExtension((PacletExtension) ext);
				}
			}
		});

		addOpenBuildLink(parent);
		// First fill of the table; later fills come through modelChanged.
		updateViewer();
	}

	GridData spanTwo() {
		GridData data = new GridData();
		data.horizontalSpan = 2;
		return data;
	}

	/**
	 * The extension as the paclet writes it, e.g. {"Documentation", Language -> "English"}.
	 */
	String getExtensionText(PacletExtension ext) {
		return ext.getExpression().toString();
	}

	void updateViewer() {
		// fViewer is null until createFormContent has run, and its table is gone once the page is
		// disposed; in both cases the call is ignored.
		if (fViewer != null && !fViewer.getTable().isDisposed()) {
			fViewer.setInput(fModel.getExtensions());
		}
	}

	public void modelChanged(PacletModelChangeEvent e) {
		// The refresh is posted to run later on the UI thread, so model events from any thread can
		// update the table; the guard in updateViewer covers a page closed in between.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				updateViewer();
			}
		});
	}
}
