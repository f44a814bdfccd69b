/*
 * Shows a question with OK meaning yes; the title and text are set beforehand and read when the
 * dialog builds its shell and area.
 */
package com.fenvetra.eclipse.paclet.develop.documentation;

import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether a file should be created; OK means yes.
 */
public class CreateFileDialog extends Dialog {

	PacletModel fModel;
	String fTitle = "";
	String fDescription = "";

	public CreateFileDialog(Shell shell, PacletModel model) {
		super(shell);
		fModel = model;
	}

	/**
	 * Takes effect only if called before open, since configureShell reads the field when the shell
	 * is made; left unset, title and text are empty.
	 */
	public void setTitle(String title) {
		fTitle = title;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(fTitle);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Label label = new Label(composite, SWT.WRAP);
		label.setText(fDescription);
		return composite;
	}
}
