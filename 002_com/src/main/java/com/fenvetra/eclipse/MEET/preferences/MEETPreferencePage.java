/*
 * Preference page that keeps an installation directory, an "advanced" checkbox, and front-end and
 * kernel executable paths in the plugin's preference store, plus static helpers that build default
 * paths for each platform. Each helper scans the array from Utils.getSystemID() and picks the
 * first entry that matches "Windows" or a Mac identifier, otherwise a Unix-style layout. Eclipse
 * calls init before createContents, so the defaults are in place when the editors load.
 * createContents creates the four editors that updateStatus, performOk and performDefaults use.
 * Whenever the checkbox or the directory text changes, updateStatus either rebuilds both
 * executable paths from the directory or leaves them for the user to edit.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.jlink.Utils;

import java.io.File;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MEETPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage {

	/**
	 * Key of the boolean that turns on advanced mode, in which both executable paths are typed by
	 * hand instead of derived.
	 */
	public static final String P_ADVANCED_LOCATION =
		"mathematicaAdvancedLocation";
	public static final String P_CONFIG_MODE =
		"mathematicaMathLinkLaunchConfigurationMode";
	public static final String VALUE_CONFIG_MODE_ADVANCED = "Advanced";
	public static final String VALUE_CONFIG_MODE_BASIC = "Basic";
	public static final String VALUE_YES = "YES";
	public static final String VALUE_NO = "NO";
	public static final String VALUE_MATHEMATICA_INSTALL_LOCATION =
		"MathematicaInstallationLocation";
	/**
	 * Read from the store in init, set to Basic when the stored string is empty, and written back
	 * by performOk.
	 */
	private String mode_;
	private FileFieldEditor basicEditor_;
	private FileFieldEditor felocationEditor_;
	private DirectoryFieldEditor installationDirEditor_;
	private MEETPreferenceBooleanField advancedSettingEditor_;
	/**
	 * Parents of the two file editors; FieldEditor.setEnabled and getTextControl need the
	 * composite the editor was built in.
	 */
	Composite feComposite;
	Composite kernelComposite;

	public MEETPreferencePage() {
		setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
		setDescription("Wolfram Engine location");
	}

	public void init(IWorkbench workbench) {
		IPreferenceStore store = getPreferenceStore();
		// getString returns an empty string for a missing key, so length below one means "never
		// set".
		mode_ = store.getString(P_CONFIG_MODE);
		if (mode_.length() < 1) {
			mode_ = VALUE_CONFIG_MODE_BASIC;
		}
		// Registering defaults here lets load and loadDefault in createContents and
		// performDefaults find values on a first run.
		store.setDefault(
			"MathematicaKernelLocation",
			getDefaultKernelLocation());
		store.setDefault(P_ADVANCED_LOCATION, false);
		store.setDefault(
			"NotebookFrontEndLocation",
			getDefaultFrontEndLocation());
		store.setDefault(
			VALUE_MATHEMATICA_INSTALL_LOCATION,
			getDefaultMathematicaInstallationLocation());
	}

	static boolean isMacOSX(String tst) {
		// Matches "Darwin" exactly, or any identifier that begins with "MacOSX".
		if ((tst.equals("Darwin")) || (tst.startsWith("MacOSX"))) {
			return true;
		}
		return false;
	}

	public static String getDefaultMathematicaInstallationLocation() {
		String[] sysID = Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) {
				return "C:\\Program Files\\Wolfram Research\\Mathematica\\9.0";
			}
			if (isMacOSX(sysID[i])) {
				return "/Applications/Mathematica.app";
			}
		}
		return "/usr/local/Wolfram/Mathematica/9.0";
	}

	/**
	 * Joins base and appName, adding a separator only when base lacks one; on Windows a trailing
	 * "/" or "\" both count. Example: Windows, base "C:\Apps", appName "X.exe" gives
	 * "C:\Apps\X.exe"; Linux, base "/opt/app/" gives "/opt/app/X".
	 */
	String expandAppName(String base, String appName) {
		boolean hasSeparator = base.endsWith("/");
		String[] sysID = Utils.getSystemID();
		String baseFix;
		for (int i = 0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) {
				if (!hasSeparator) {
					hasSeparator = base.endsWith("\\");
				}
				baseFix = base + ((hasSeparator) ? "" : "\\");
				return baseFix + appName;
			}
			if (isMacOSX(sysID[i])) {
				return base + ((hasSeparator) ? "" : "/") + appName;
			}
		}
		return base + ((hasSeparator) ? "" : "/") + appName;
	}

	protected Control createContents(Composite composite) {
		IPreferenceStore store = getPreferenceStore();
		Label label;
		Group locationComposite = new Group(composite, SWT.LEFT);
		GridLayout layout = new GridLayout();
		locationComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		locationComposite.setLayoutData(data);
		locationComposite.setText("Installation Path");
		installationDirEditor_ =
			new DirectoryFieldEditor(
				VALUE_MATHEMATICA_INSTALL_LOCATION,
				"",
				locationComposite);
		// The store must be set before load, because load reads the value (or the registered
		// default) from it.
		installationDirEditor_.setPreferenceStore(store);
		installationDirEditor_.load();
		Text text = installationDirEditor_.getTextControl(locationComposite);
		// Editing the directory re-derives both executable paths while advanced mode is off.
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateStatus();
			}
		});
		label = new Label(composite, SWT.NONE);
		label.setText(" ");

		Group advancedGroup = new Group(composite, SWT.LEFT);
		layout = new GridLayout();
		layout.numColumns = 1;
		advancedGroup.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		advancedGroup.setLayoutData(data);
		advancedGroup.setText("Advanced");
		advancedSettingEditor_ =
			new MEETPreferenceBooleanField(
				P_ADVANCED_LOCATION,
				"Enable",
				SWT.CHECK,
				advancedGroup);
		advancedSettingEditor_.setPreferenceStore(store);
		advancedSettingEditor_.load();
		label = new Label(advancedGroup, SWT.NONE);
		label.setText("FrontEnd Location");

		feComposite = new Composite(advancedGroup, SWT.LEFT);
		layout = new GridLayout();
		layout.numColumns = 1;
		feComposite.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		feComposite.setLayoutData(data);
		store = getPreferenceStore();
		felocationEditor_ =
			new FileFieldEditor(
				"NotebookFrontEndLocation",
				"",
				true,
				feComposite);
		felocationEditor_.setPreferenceStore(store);
		felocationEditor_.load();
		label = new Label(advancedGroup, SWT.NONE);
		label.setText("Kernel Location");

		kernelComposite = new Composite(advancedGroup, SWT.LEFT);
		layout = new GridLayout();
		kernelComposite.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		kernelComposite.setLayoutData(data);

		basicEditor_ =
			new FileFieldEditor(
				"MathematicaKernelLocation",
				"",
				true,
				kernelComposite);
		basicEditor_.setPreferenceStore(store);
		basicEditor_.load();
		// Must come last: updateStatus reads all four editors, so calling it before they exist
		// would fail with a null field.
		updateStatus();
		return null;
	}

	/**
	 * 
	 * @return String[0] kernel, String[1] frontend
	 */
	String[] getDefaultKernelFrontEnd() {
		String res[] = new String[2];
		String[] sysID = Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) {
				res[0] = "MathKernel.exe";
				res[1] = "Mathematica.exe";
				return res;
			}
			if (isMacOSX(sysID[i])) {
				res[0] = "Contents/MacOS/MathKernel";
				res[1] = "Contents/MacOS/Mathematica";
				return res;
			}
		}
		// Neither Windows nor Mac matched, so the names are relative to the installation
		// directory's Executables folder.
		res[0] = "Executables/MathKernel";
		res[1] = "Executables/Mathematica";
		return res;

	}

	/**
	 * With advanced off, both file editors are disabled and their text is replaced. Example: base
	 * "/opt/app" on Linux gives front end "/opt/app/Executables/Mathematica" and kernel
	 * "/opt/app/Executables/MathKernel". With advanced on, the editors are enabled and their text
	 * is left unchanged, so paths the user typed are kept.
	 */
	void updateStatus() {
		boolean value = advancedSettingEditor_.getBooleanValue();
		felocationEditor_.setEnabled(value, feComposite);
		basicEditor_.setEnabled(value, kernelComposite);
		if (!value) {
			String defs[] = getDefaultKernelFrontEnd();
			String base = installationDirEditor_.getStringValue();
			String appName = expandAppName(base, defs[1]);
			felocationEditor_.getTextControl(feComposite).setText(
				appName);
			appName = expandAppName(base, defs[0]);
			basicEditor_.getTextControl(kernelComposite).setText(
				appName);
		}

	}

	/**
	 * Saves all four editors, then the mode string, and only then lets the base page finish the
	 * OK.
	 */
	public boolean performOk() {
		basicEditor_.store();
		felocationEditor_.store();
		installationDirEditor_.store();
		advancedSettingEditor_.store();
		IPreferenceStore store = getPreferenceStore();
		store.setValue(P_CONFIG_MODE, mode_);
		return super.performOk();
	}

	/**
	 * The editors are reset first, so updateStatus sees the default checkbox state and re-derives
	 * the paths from the default directory.
	 */
	protected void performDefaults() {
		basicEditor_.loadDefault();
		felocationEditor_.loadDefault();
		installationDirEditor_.loadDefault();
		advancedSettingEditor_.loadDefault();
		updateStatus();
		super.performDefaults();
	}

	/**
	 * Absolute path registered as the kernel default in init and returned by getKernelLocation
	 * when nothing is stored.
	 */
	static String getDefaultKernelLocation() {
		String[] sysID = Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) {
				return "C:\\Program Files\\Wolfram Research\\Mathematica\\7.0\\MathKernel.exe";
			}
			if (isMacOSX(sysID[i])) {
				return "/Applications/Mathematica.app/Contents/MacOS/MathKernel";
			}
		}
		return "/usr/local/Wolfram/Mathematica/7.0/Executables/MathKernel";
	}

	/**
	 * Unlike expandAppName, always appends a fixed separator: "\" on Windows and "/" elsewhere,
	 * with the Mac path going through Contents/MacOS.
	 */
	static String getDefaultKernelLocationRelativeToInstallationDir(
		String installDir) {
		String[] sysID = Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) {
				return installDir + "\\MathKernel.exe";
			}
			if (isMacOSX(sysID[i])) {
				String macInstallDir =
					installDir + "/Contents/MacOS/MathKernel";
				return macInstallDir;
			}
		}
		return installDir + "/Executables/MathKernel";
	}

	protected static String getKernelLocation(IPreferenceStore store) {
		String launchString =
			store.getString("MathematicaKernelLocation");
		// An empty stored value means unset, so the platform default is returned instead.
		if (launchString.length() > 0) {
			return launchString;
		}
		return getDefaultKernelLocation();
	}

	static String getDefaultFrontEndLocation() {
		String[] sysID = Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) {
				return "C:\\Program Files\\Wolfram Research\\Mathematica\\7.0\\Mathematica.exe";
			}
			if (isMacOSX(sysID[i])) {
				return "/Applications/Mathematica.app/Contents/MacOS/Mathematica";
			}
		}
		return "/usr/local/Wolfram/Mathematica/7.0/Executables/Mathematica";
	}
	
	/**
	 * On a Mac this returns true when installDir has no ".VersionID" file, and also when the check
	 * throws (the exception is logged). Every other platform gets false.
	 */
	static boolean isMacInstallWithContents(String installDir) {
		String[] sysID = Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (isMacOSX(sysID[i])) {
				try {
					File dotVersion =
						new File(installDir + "/.VersionID");
					if (!dotVersion.exists()) {
						return true;
					}
					return false;
				} catch (Exception ex) {
					MEETPlugin.log(ex);
					return true;
				}
			}
		}
		return false;
	}
	
	static String getInstallationDirectory(String installDir) {
		if (isMacInstallWithContents(installDir)) {
			// Example: a Mac bundle "/Applications/X.app" without the marker file becomes
			// "/Applications/X.app/Contents".
			return installDir + "/Contents";
		}
		return installDir;
	}
	
	/**
	 * On a Mac, SystemFiles sits under Contents unless the ".VersionID" marker is present, in
	 * which case it sits directly under installDir. Other platforms join with "/" even on Windows.
	 */
	static String getSystemFilesDirectory(String installDir) {
		String[] sysID = Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (isMacOSX(sysID[i])) {
				String macInstallDir =
					installDir + "/Contents/SystemFiles";
				try {
					File dotVersion =
						new File(installDir + "/.VersionID");
					if (dotVersion.exists()) {
						macInstallDir =
							installDir + "/SystemFiles";
					}
				} catch (Exception ex) {
					MEETPlugin.log(ex);
				}
				return macInstallDir;
			}
		}
		return installDir + "/SystemFiles";
	}

	static String getDefaultFrontEndLocationRelativeToInstallationDir(String installDir) {
		String[] sysID = Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (sysID[i].equals("Windows")) {
				return installDir + "\\Mathematica.exe";
			}
			if (isMacOSX(sysID[i])) {
				String macInstallDir =
					installDir + "/Contents/MacOS/Mathematica";
				return macInstallDir;
			}
		}
		return installDir + "/Executables/Mathematica";
	}

	/**
	 * Same fallback as getKernelLocation: an empty stored string yields the platform default
	 * front-end path.
	 */
	protected static String getFrontEndLocation(IPreferenceStore store) {
		String key = "NotebookFrontEndLocation";
		String felocationString = store.getString(key);
		if (felocationString.length() > 0) {
			return felocationString;
		}
		return getDefaultFrontEndLocation();
	}

	protected static String getMathematicaInstallationLocationString(
		IPreferenceStore store) {
		String location =
			store.getString(VALUE_MATHEMATICA_INSTALL_LOCATION);
		// An empty stored value falls back to the platform default installation directory.
		if (location.length() > 0) {
			return location;
		}
		return getDefaultMathematicaInstallationLocation();
	}

	/**
	 * Checkbox editor that reruns updateStatus on every toggle, so the enabled state of the file
	 * editors follows the checkbox.
	 */
	class MEETPreferenceBooleanField extends BooleanFieldEditor {
		Button fButton;

		public MEETPreferenceBooleanField(
			String store,
			String text,
			int style,
			Composite composite) {
			super(store, text, style, composite);
			// getChangeControl returns the checkbox that the superclass constructor already
			// created in this composite.
			fButton = getChangeControl(composite);
		}

		protected void valueChanged(boolean oldvalue, boolean newvalue) {
			// The superclass call must come first so that getBooleanValue, read by updateStatus,
			// reflects the new state.
			super.valueChanged(oldvalue, newvalue);
			updateStatus();
		}

		public void addListener(SelectionListener listener) {
			fButton.addSelectionListener(listener);
		}

		/**
		 * Only the button changes state; the editor's label is not touched by this overload.
		 */
		public void setEnabled(boolean value) {
			fButton.setEnabled(value);
		}

		public void setSelection(boolean value) {
			fButton.setSelection(value);
		}
	}
}
