/*
 * Sign-in dialog with a prefilled user-name field and a masked password field. Values are read
 * from the widgets in close, which runs however the dialog is closed. getUserName and getPassword
 * therefore reflect what was typed only after closing. Before that they return the constructor's
 * user name and null.
 */
package com.fenvetra.eclipse.monline.ui;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginDialog extends TrayDialog {
	
	public LoginDialog(IShellProvider parentShell, String userName) {
		super(parentShell);
		fUserName = userName;

	}
	public LoginDialog(Shell parentShell, String userName) {
		super(parentShell);
		fUserName = userName;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Wolfram Cloud Sign In");
	}
	
	String fUserName;
	String fPassword;

	Text fUserNameInput;
	Text fPasswordInput;
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite textComposite = new Composite(parent, SWT.LEFT);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		textComposite.setLayout(layout);
		Label label =new Label(textComposite, SWT.NONE);
		label.setText("Wolfram ID:");
		fUserNameInput = new Text(textComposite, SWT.NONE);
		// SWT's setText rejects null, so the user name given to the constructor must not be null.
		fUserNameInput.setText(fUserName);
		setGridData(fUserNameInput);
		label =new Label(textComposite, SWT.NONE);
		label.setText("Password:");
		fPasswordInput = new Text(textComposite, SWT.PASSWORD);
		setGridData(fPasswordInput);
		
		return null;
	}
	/**
	 * Makes the field fill its grid cell and take extra width, never narrower than 250 pixels.
	 */
	void setGridData(Control cont)
	{
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumWidth = 250;
		cont.setLayoutData(gridData);
	}
	
	public String getUserName() {
		return fUserName;
	}

	public String getPassword() {
		return fPassword;
	}

	@Override
	public boolean close() {
		// Copies the typed values before super.close disposes the widgets, because their text
		// cannot be read afterwards.
		fUserName = fUserNameInput.getText();
		fPassword = fPasswordInput.getText();
		return super.close();
	}
	
}
