/*
 * Each of the three fields runs dialogChanged on every edit, and it checks folder, method and
 * function name in turn, stopping at the first failure. updateStatus turns that failure into the
 * page's error message and incomplete state, or clears both when all checks pass. The getters read
 * the live widgets, so they work only after createControl has built them. The folder text may be
 * preset from the workbench selection, filled by the browse dialog, or typed.
 */
package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * Page of the numerical method wizard: the folder for the new file, the method (one of the
 * templates TextResources/MethodTemplates/*.m of the plug-in) and the name of the function.
 */
public class SelectMethodPage extends WizardPage {

	/**
	 * May be null; when it is not empty, only its first element is used, to preset the folder.
	 */
	IStructuredSelection fSelection;
	/**
	 * Resolves the typed folder path in dialogChanged and is the root offered by the browse
	 * dialog.
	 */
	IWorkspaceRoot fWorkspaceRoot;

	private Text containerText_;
	private Combo methodCombo_;
	private Text functionText_;

	/**
	 * @param selection the workbench selection that presets the folder, may be null
	 */
	public SelectMethodPage(IStructuredSelection selection, IWorkspaceRoot root) {
		super("selectMethod");
		fSelection = selection;
		fWorkspaceRoot = root;
		setTitle("Numerical method file");
		setDescription("Choose a numerical method and the function it defines.");
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.verticalSpacing = 9;
		container.setLayout(layout);
		ModifyListener listener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		};

		new Label(container, SWT.NULL).setText("&Folder:");
		containerText_ = new Text(container, SWT.BORDER | SWT.SINGLE);
		containerText_.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		containerText_.addModifyListener(listener);
		Button button = new Button(container, SWT.PUSH);
		button.setText("Browse...");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});

		new Label(container, SWT.NULL).setText("&Method:");
		methodCombo_ = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		methodCombo_.setLayoutData(gd);
		// The items are read once, when the page is built. With no templates the combo stays
		// empty, so the page can never become complete.
		methodCombo_.setItems(getMethodNames());
		methodCombo_.addModifyListener(listener);

		new Label(container, SWT.NULL).setText("F&unction:");
		functionText_ = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		functionText_.setLayoutData(gd);
		functionText_.addModifyListener(listener);

		if (fSelection != null && !fSelection.isEmpty())
			WizardUtilities.setContainerTextValueFromSelection(containerText_, fSelection.getFirstElement());
		// Runs the checks once so that setPageComplete matches the preset values.
		dialogChanged();
		// Hides the message of the first check so a fresh page opens without an error. The page
		// completeness that dialogChanged set is kept.
		setErrorMessage(null);
		setControl(container);
	}

	/**
	 * The names of the method templates in the plug-in, sorted.
	 */
	String[] getMethodNames() {
		List names = new ArrayList();
		// Only the template folder itself is searched, not its subfolders. findEntries returns
		// null when nothing matches, and the loop condition handles that.
		Enumeration en = MEETPlugin.getDefault().getBundle().findEntries("TextResources/MethodTemplates", "*.m", false);
		while (en != null && en.hasMoreElements()) {
			IPath path = new Path(((URL) en.nextElement()).getPath());
			// For example, an entry whose path ends in "MethodTemplates/Newton.m" gives the name
			// "Newton".
			names.add(path.removeFileExtension().lastSegment());
		}
		Collections.sort(names);
		return (String[]) names.toArray(new String[names.size()]);
	}

	void handleBrowse() {
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), fWorkspaceRoot, false,
				"Select the folder of the new file");
		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			// The platform dialog returns IPath objects; anything other than exactly one result
			// leaves the field unchanged.
			if (result != null && result.length == 1)
				containerText_.setText(((IPath) result[0]).toString());
		}
	}

	void dialogChanged() {
		// The path is absolute in the workspace, e.g. "/proj/src". findMember returns null when
		// nothing exists there, and that fails the instanceof check below.
		IResource container = fWorkspaceRoot.findMember(new Path(getContainerName()));
		String functionName = getFunctionName();
		// Tested first, so an empty field gets its own message rather than the "must exist" one.
		if (getContainerName().length() == 0) {
			updateStatus("The folder must be given.");
			return;
		}
		// A file fails the instanceof test, and a closed project fails isAccessible.
		if (!(container instanceof IContainer) || !container.isAccessible()) {
			updateStatus("The folder must exist and be open.");
			return;
		}
		if (getMethodName().length() == 0) {
			updateStatus("A method must be chosen.");
			return;
		}
		if (functionName.length() == 0) {
			updateStatus("The function name must be given.");
			return;
		}
		// Any severity other than OK blocks the page, and the validator's own message is shown.
		IStatus test = StringUtilities.validateName(functionName, "A function name");
		if (test.getSeverity() != IStatus.OK) {
			updateStatus(test.getMessage());
			return;
		}
		// The new file is the function name plus ".m" in the chosen folder. For example, "f" in
		// "/proj/src" gives "/proj/src/f.m", and an existing file keeps the page incomplete.
		if (((IContainer) container).getFile(new Path(functionName + ".m")).exists()) {
			updateStatus("The file " + functionName + ".m already exists.");
			return;
		}
		updateStatus(null);
	}

	/**
	 * A null message means valid. Any text both shows as the error and marks the page incomplete.
	 */
	void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	public String getContainerName() {
		return containerText_.getText().trim();
	}

	public String getMethodName() {
		// Not trimmed, since the read-only combo only holds the template names.
		return methodCombo_.getText();
	}

	public String getFunctionName() {
		return functionText_.getText().trim();
	}
}
