/*
 * Edits one IMathematicaInstallation in a modal status dialog: its name, installation root, a flag
 * for custom executable locations, and the FrontEnd and Kernel paths. createDialogArea copies the
 * installation's values into text fields. Typing or browsing a new root calls updateStatus, which,
 * unless the flag is set, rebuilds both executable paths from the root using the per-OS layout
 * from getDefaultKernelFrontEnd joined by expandAppName. WolframDesktop names are tried first, and
 * Mathematica names are used when that file does not exist. Nothing is written back until
 * okPressed.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.jlink.Utils;

import java.io.File;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditMathematicaInstallationDialog extends StatusDialog {

	/**
	 * The installation being edited; okPressed changes this same object in place, so cancelling
	 * leaves it as it was.
	 */
	private IMathematicaInstallation fResult;
	private Text fName;
	private Text fInstallationRoot;
	private Text fFeDir;
	private Text fKernelDir;
	private Button fOverrideCheckbox;

	public EditMathematicaInstallationDialog(Shell parent, IMathematicaInstallation installation) {
		super(parent);
		fResult = installation;
	}
	
	@Override
	protected Control createDialogArea(Composite ancestor) {
		Composite parent = (Composite)super.createDialogArea(ancestor);
		GridLayout layout = (GridLayout)parent.getLayout();
		// Three columns hold label, text field and Browse button; the name row has no button, so
		// its field spans two columns.
		layout.numColumns = 3;
		
		fName = createLabelTextfieldPair(parent, "Name: ", 2);
		fName.setText(fResult.getName());
		
		boolean isMac = System.getProperty("os.name").equals("Mac OS X");

		// The root's Browse button opens a FileDialog on Mac OS X and a DirectoryDialog elsewhere.
		fInstallationRoot = createLabelTextfieldBrowseButton(parent, "Installation Path: ", !isMac);
		fInstallationRoot.setText(fResult.getInstallationPath());
		// The listener is added after the initial setText, so filling the field does not run
		// updateStatus before the checkbox and executable fields it reads exist; later edits and
		// Browse results do run it.
		fInstallationRoot.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateStatus();
			}
		});
		
		fOverrideCheckbox = new Button(parent, SWT.CHECK); 
		fOverrideCheckbox.setData(fResult.overrideStandardExecutables());
		fOverrideCheckbox.setText("Use custom locations for FrontEnd and Kernel executables");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		fOverrideCheckbox.setLayoutData(gd);
		fOverrideCheckbox.setSelection(fResult.overrideStandardExecutables());
		fOverrideCheckbox.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				updateOverrideCheckbox((Button)e.getSource());				
			}
		});
		
		fFeDir = createLabelTextfieldBrowseButton(parent, "FrontEnd Location: ", false);
		fFeDir.setText(fResult.getFrontendExecutable());
		
		fKernelDir = createLabelTextfieldBrowseButton(parent, "Kernel Location: ", false);
		fKernelDir.setText(fResult.getKernelExecutable());
		
		// Applies the saved override flag so the executable fields start enabled only when custom
		// locations are in use.
		updateOverrideCheckbox(fOverrideCheckbox);
		
		return ancestor;
	}
	
	private void updateOverrideCheckbox(Button checkbox) {
		fFeDir.setEnabled(checkbox.getSelection());
		fKernelDir.setEnabled(checkbox.getSelection());
	}
	
	/**
	 * Derives the FrontEnd and Kernel locations from the installation path
	 * unless custom locations are in use.
	 */
	void updateStatus() {
		// Example on a system that is neither Windows nor Mac OS X: a root of /opt/w first gives
		// /opt/w/Executables/WolframDesktop, and if that file does not exist the FrontEnd field
		// gets /opt/w/Executables/Mathematica; the kernel follows the same pattern with
		// WolframKernel and MathKernel.
		boolean value = fOverrideCheckbox.getSelection();
		if (!value) {
			WolframBinaryNames defs = getDefaultKernelFrontEnd();
			String base = fInstallationRoot.getText();
			String appName = expandAppName(base, defs.getWolframDesktopFrontend());
			File feFile = new File(appName);
			if (!feFile.exists()) {
				appName = expandAppName(base, defs.getMathematicaFrontend());
			}
			fFeDir.setText(appName);
			
			String kernelAppName = expandAppName(base, defs.getWolframDesktopKernel());
			File kernelFile = new File(kernelAppName);
			if (!kernelFile.exists()) {
				kernelAppName = expandAppName(base, defs.getMathematicaKernel());
			}
			fKernelDir.setText(kernelAppName);
		}
	}
	
	/**
	 * Entries from Utils.getSystemID() are checked in order, and the first Windows or Mac match
	 * decides the separator; on Windows a base ending in / or \ gets nothing added and any other
	 * base gets a backslash, so C:\W plus WolframKernel.exe gives C:\W\WolframKernel.exe, while
	 * elsewhere only a trailing / is recognised.
	 */
	String expandAppName(String base, String appName) {
		boolean hasSeparator = base.endsWith("/"); //$NON-NLS-1$
		String[] sysID = Utils.getSystemID();
		for (int i=0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) { //$NON-NLS-1$
				if (!hasSeparator) 
					hasSeparator = base.endsWith("\\"); //$NON-NLS-1$
				String baseFix = base + (hasSeparator ? "" : "\\"); //$NON-NLS-1$ //$NON-NLS-2$
				return baseFix + appName;
			} else if (isMacOSX(sysID[i])) {
				return base + (hasSeparator ? "" : "/") + appName; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return base + (hasSeparator ? "" : "/") + appName; //$NON-NLS-1$ //$NON-NLS-2$ 
	}
	
	/**
	 * Executable paths relative to the installation root, each built as systemBase, then the
	 * program name, then systemExt where the getter appends it.
	 */
	class WolframBinaryNames {
		public String getMathematicaFrontend() {
			return systemBase+"Mathematica"+systemExt; //$NON-NLS-1$
		}
		
		public String getMathematicaKernel() {
			return systemBase+"MathKernel"; //$NON-NLS-1$
		}
		
		public String getWolframDesktopFrontend() {
			return systemBase+"WolframDesktop"+systemExt; //$NON-NLS-1$
		}
		
		public String getWolframDesktopKernel() {
			return systemBase+"WolframKernel"+systemExt; //$NON-NLS-1$
		}
	
		public String systemBase;
		public String systemExt = ""; //$NON-NLS-1$
	}
	
	/**
	 * Windows uses no subfolder and the .exe extension, Mac OS X uses Contents/MacOS/, and any
	 * other system falls through to Executables/ with no extension.
	 */
	WolframBinaryNames getDefaultKernelFrontEnd() {
		WolframBinaryNames res = new WolframBinaryNames();
		
		String[] sysID = Utils.getSystemID();
		for (int i=0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) { //$NON-NLS-1$
				res.systemBase = ""; //$NON-NLS-1$
				res.systemExt = ".exe"; //$NON-NLS-1$
				return res;
			} else if (isMacOSX(sysID[i])) {
				res.systemBase = "Contents/MacOS/"; //$NON-NLS-1$
				return res;
			}
		}	
		
		// Assume LINUX
		res.systemBase = "Executables/"; //$NON-NLS-1$
		return res;
	}

	/**
	 * Matches a system ID of exactly Darwin, or one starting with MacOSX.
	 */
	static boolean isMacOSX(String tst) {
		if (tst.equals("Darwin") || tst.startsWith("MacOSX")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}
	
	/**
	 * Adds a label, a one-column text field and a Browse button; the dialog starts in the folder
	 * derived from the field's current text and replaces that text only when a path is chosen.
	 */
	private Text createLabelTextfieldBrowseButton(Composite parent, String name, boolean directoryDialog) {
		Text t = createLabelTextfieldPair(parent, name, 1);
		Button button = new Button(parent, SWT.PUSH);
		button.setText("Browse"); //$NON-NLS-1$
		button.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				String newPath = ""; //$NON-NLS-1$
				String text = t.getText();
				if (directoryDialog) {
					text = getParentFolder(text);
					DirectoryDialog dialog = new DirectoryDialog(getShell());
					if (text != null && text.length() != 0)
						dialog.setFilterPath(text);
					newPath = dialog.open();
				} else {
					FileDialog dialog = new FileDialog(getShell());
					text = getParentFolder(text);
					dialog.setFilterPath(text);
					newPath = dialog.open();
				}
				// a cancelled dialog returns null
				if (newPath != null)
					t.setText(newPath);				
			}
			
		});
		return t;
	}

	/**
	 * Walks up from path to the first part that exists and returns that part's parent, so an
	 * existing /a/b/c gives /a/b, and /a/b/missing with /a/b present gives /a; when no part exists
	 * the result is an empty string.
	 */
	String getParentFolder(String path) {
		File file = new File(path);
		while (file != null) { 
			if (file.exists()) {
				return file.getParentFile().getPath();
			}
			file = file.getParentFile();
		}

		return ""; //$NON-NLS-1$
	}
	
	private Text createLabelTextfieldPair(Composite parent, String name, int span) {
		Label l = new Label(parent, SWT.RIGHT);
		l.setText(name);
		Text t = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = span;
		t.setLayoutData(gd);
		t.setText(fResult.getName());
		return t;
	}
	
	/**
	 * Copies every field into the installation before super.okPressed closes the dialog with the
	 * OK code.
	 */
	@Override
	protected void okPressed() {
		fResult.setName(fName.getText());
		fResult.setInstallationPath(fInstallationRoot.getText());
		fResult.setFrontendExecutable(fFeDir.getText());
		fResult.setKernelExecutable(fKernelDir.getText());
		fResult.setOverrideStandardExecutables(fOverrideCheckbox.getSelection());
		super.okPressed();
	}
}
