/*
 * Base for dialogs that show a paclet's documentation items as a checkbox table under a label,
 * with the given title set on the shell. Subclasses call createCheckList from createDialogArea and
 * then fill fViewer; fViewer stays null until then. The paclet and documentation models passed to
 * the constructor are where subclasses read their names and items from.
 */
package com.fenvetra.eclipse.paclet.develop.editors.dialogs;

import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that lists documentation items of a paclet, each with a check box.
 */
abstract class DocumentationItemsDialog extends Dialog {

	PacletModel fModel;
	DocumentationModel fDocumentationModel;
	CheckboxTableViewer fViewer;
	private final String fTitle;

	DocumentationItemsDialog(Shell shell, String title, PacletModel model, DocumentationModel docModel) {
		super(shell);
		fTitle = title;
		fModel = model;
		fDocumentationModel = docModel;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(fTitle);
	}

	/**
	 * The dialog area: the label above the check list, whose rows the label provider names.
	 */
	Composite createCheckList(Composite parent, String label, LabelProvider labels) {
		// Reuses the default dialog area composite and its layout, then adds the label and the
		// table to it.
		Composite composite = (Composite) super.createDialogArea(parent);
		new Label(composite, SWT.NONE).setText(label);
		fViewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Preferred table size is 300 by 200 pixels, and FILL_BOTH lets it grow with the dialog.
		data.heightHint = 200;
		data.widthHint = 300;
		fViewer.getTable().setLayoutData(data);
		// The input is an array: each element becomes one row, named by the given label provider.
		fViewer.setContentProvider(ArrayContentProvider.getInstance());
		fViewer.setLabelProvider(labels);
		return composite;
	}
}
