package com.fenvetra.eclipse.MEET.properties;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page of a source file: whether a launch of its project preloads this file.
 */
public class MSourcePropertyPage extends PropertyPage {

	public static final String PRELOAD_TITLE = "&Preload this file when the project is launched";

	/**
	 * Persistent property of the file: "yes" or "no"; when it is not set the launch's load default
	 * decides (see MathematicaLaunchCommand).
	 */
	public static QualifiedName PRELOAD_THISFILE_PROP = new QualifiedName("com.fenvetra.eclipse.MEET", "Preload_ThisFile");

	private Button defaultButton;
	private Button yesButton;
	private Button noButton;

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL));

		Group group = new Group(composite, SWT.NULL);
		group.setText(PRELOAD_TITLE);
		group.setLayout(new GridLayout());
		defaultButton = new Button(group, SWT.RADIO);
		defaultButton.setText("As the launch decides");
		yesButton = new Button(group, SWT.RADIO);
		yesButton.setText("Yes");
		noButton = new Button(group, SWT.RADIO);
		noButton.setText("No");

		// A read failure and an unset property both leave value null, which selects the default
		// choice.
		String value = null;
		try {
			value = ((IResource) getElement()).getPersistentProperty(PRELOAD_THISFILE_PROP);
		} catch (CoreException e) {
			// Shown as unset.
		}
		setButtons(value);
		return composite;
	}

	void setButtons(String value) {
		yesButton.setSelection("yes".equals(value));
		noButton.setSelection("no".equals(value));
		// Null or any value other than "yes" and "no" shows as the default choice, so exactly one
		// button is selected.
		defaultButton.setSelection(!yesButton.getSelection() && !noButton.getSelection());
	}

	protected void performDefaults() {
		// Only the buttons are reset; the property changes only on OK.
		setButtons(null);
		super.performDefaults();
	}

	/**
	 * The default choice removes the property, so the launch default applies again.
	 */
	public boolean performOk() {
		String value = null;
		if (yesButton.getSelection())
			value = "yes";
		else if (noButton.getSelection())
			value = "no";
		try {
			((IResource) getElement()).setPersistentProperty(PRELOAD_THISFILE_PROP, value);
			return true;
		} catch (CoreException e) {
			// A failed write returns false, so the dialog stays open and the property is left as
			// it was.
			return false;
		}
	}
}
