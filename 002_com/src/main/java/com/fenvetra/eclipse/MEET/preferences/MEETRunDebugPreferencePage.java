/*
 * Shows run and debug launch options as JFace field editors bound to the plugin's preference
 * store, and writes them back when the user confirms. createContents builds the widgets: boolean,
 * radio and link-host editors load their values from the store, while the timeout and size-limit
 * text fields are filled by hand from store strings. performOk checks those numeric fields before
 * storing them and then has every other editor store itself. performDefaults only resets the
 * widgets, and nothing reaches the store until performOk runs. setPluginDefaults registers
 * defaults on a core Preferences object, while init registers its own timeout and exit defaults on
 * the page's store.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The preference page for setting Mathematica Debug and Run options.
 */
public class MEETRunDebugPreferencePage extends PreferencePage
    implements IWorkbenchPreferencePage {

	/**
	 * A constant containing the front end timeout preference.
	 */
	public static final String P_FRONTEND_TIMEOUT = "mathematicaFrontEndTimeout";
	/**
	 * A constant containing the launch timeout preference.
	 */
	public static final String P_LAUNCH_TIMEOUT = "mathematicaLaunchTimeout";
	/**
	 * The constant containing the mathematica send exit on terminate preference.
	 */
	public static final String P_SEND_EXIT_ON_TERMINATE = "SendExitOnTerminate";
	
	/**
	 * Keys for the debug variable limits. checkSizeValue stores them as ints, and
	 * setPluginDefaults gives 10000, 20 and 50 as defaults.
	 */
	public static final String P_VARIABLESIZELIMIT = "com.fenvetra.debug.variablesizelimit";
	public static final String P_VARIABLEDEPTHLIMIT = "com.fenvetra.debug.variabledepthlimit";
	public static final String P_VARIABLELENGTHLIMIT = "com.fenvetra.debug.variablelengthlimit";
	public static final String P_OPEN_NOTEBOOK_WITHLAUNCH = "com.fenvetra.eclipse.open.notebook.withlaunch";
	public static final String P_SETUP_KERNEL_NOTEBOOK_OPEN = "com.fenvetra.eclipse.setup.kernel.notebook.open";
	public static final String P_ENABLE_BREAKPOINTS_DURING_GET = "com.fenvetra.eclipse.enable.breakpoints.during.get";
	public static final String P_GLOBAL_RUN_AUTO_LOAD_FILE = "com.fenvetra.eclipse.auto.run.load.files";
	
	/**
	 * Builds a left-aligned SWT check button with the given label under parent.
	 */
	protected static Button createCheckbox(Composite parent, String text) {
		Button button = new Button(parent, SWT.CHECK | SWT.LEFT);
		button.setText(text);
		return button;
	}
	
	/**
	 * These editors are created only in createContents, so performOk and performDefaults need
	 * createContents to have run first.
	 */
	private BooleanFieldEditor dialogBreakpointEditor_;
	private FieldEditor linkHostEditor_;
	private BooleanFieldEditor openNotebookWithLaunch_;

	private BooleanFieldEditor sortVariables_;
	private BooleanFieldEditor setupKernelOnNotebookOpen_;
	private BooleanFieldEditor runAutoLoadFiles_;

	private BooleanFieldEditor enableBreakpointsDuringGet_;

	private StringFieldEditor timeoutFrontEndEditor_, timeoutLaunchEditor_;
	private StringFieldEditor variableLimitSize_;
	private StringFieldEditor variableDepthLimit_;
	private StringFieldEditor variableLengthLimit_;
	private RadioGroupFieldEditor sendTerminateOnExitRadio_;
	private RadioGroupFieldEditor fFrontEndTerminateRadio;
	
	public MEETRunDebugPreferencePage() {
		super();
		
        // The store is set in the constructor so that init and createContents both work against
        // the plugin store.
        setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
        setDescription("Settings to control Run or Debug launches");
	}

	protected Control createContents(Composite parent) {
		IPreferenceStore store = getPreferenceStore();
		
		Composite composite = new Group(parent,SWT.LEFT);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;

		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(data); 
		((Group)composite).setText("Advanced Connection Options");
		
		// The key is a literal, not a constant, and it has no entry in setPluginDefaults.
		linkHostEditor_ = new StringFieldEditor("com.fenvetra.Link.Host","LinkHost",composite);
		linkHostEditor_.setPreferenceStore(store);
		// load() copies the current store value into the widget; the matching store() call is made
		// in performOk.
		linkHostEditor_.load();
			
		// A second, untitled group holds the checkboxes and both radio groups.
		composite = new Group(parent,SWT.LEFT);
		layout = new GridLayout();
		composite.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		composite.setLayoutData(data); 

		runAutoLoadFiles_ = new BooleanFieldEditor(P_GLOBAL_RUN_AUTO_LOAD_FILE,"Load Source Files on Project Launch",composite);
		runAutoLoadFiles_.setPreferenceStore(store);
		runAutoLoadFiles_.load();

		sortVariables_ = new BooleanFieldEditor("com.fenvetra.eclipse.sort.variables.in.variables.view","Sort Entries in Variables View",composite);
		sortVariables_.setPreferenceStore(store);
		sortVariables_.load();


		dialogBreakpointEditor_ = new BooleanFieldEditor("com.fenvetra.DialogBreakpoint","Use Dialog for FrontEnd Breakpoints",composite);
		dialogBreakpointEditor_.setPreferenceStore(store);
		dialogBreakpointEditor_.load();

		openNotebookWithLaunch_ = new BooleanFieldEditor(P_OPEN_NOTEBOOK_WITHLAUNCH,"Open Notebook on Launch",composite);
		openNotebookWithLaunch_.setPreferenceStore(store);
		openNotebookWithLaunch_.load();

		setupKernelOnNotebookOpen_ = new BooleanFieldEditor(P_SETUP_KERNEL_NOTEBOOK_OPEN,"Setup Kernel on Notebook Open",composite);
		setupKernelOnNotebookOpen_.setPreferenceStore(store);
		setupKernelOnNotebookOpen_.load();

		enableBreakpointsDuringGet_ = new BooleanFieldEditor(P_ENABLE_BREAKPOINTS_DURING_GET,"Enable Breakpoints During Get",composite);
		enableBreakpointsDuringGet_.setPreferenceStore(store);
		enableBreakpointsDuringGet_.load();

		// Three columns put the three choices on one row. The stored value is the second string of
		// the chosen pair, for example "Automatic", which matches the default set in init and
		// setPluginDefaults.
		sendTerminateOnExitRadio_ = new RadioGroupFieldEditor(
				P_SEND_EXIT_ON_TERMINATE,
			    "Send Exit on Terminate",
			    3,
			    new String[][] { { "True", "True" }, { "False", "False" },{"Automatic","Automatic"} },composite);
		sendTerminateOnExitRadio_.setPreferenceStore(store);
		sendTerminateOnExitRadio_.load();

		// Two columns hold the two choices; "True" is the default given for this key in
		// setPluginDefaults.
		fFrontEndTerminateRadio = new RadioGroupFieldEditor(
				"com.fenvetra.QuitFrontEnd",
				"Quit FrontEnd on Workbench Exit",
				2,
				new String[][] { { "True", "True" }, { "False", "False" },},composite);
		fFrontEndTerminateRadio.setPreferenceStore(store);
		fFrontEndTerminateRadio.load();

		// Two columns: timeouts on the left, variable size limits on the right
		Composite columnsComp = new Composite(parent,SWT.LEFT|SWT.TOP);
		layout = new GridLayout();
		layout.numColumns = 2;
		columnsComp.setLayout(layout);
		Composite timeoutComp = new Composite(columnsComp,SWT.LEFT);
		layout = new GridLayout();
		layout.numColumns = 1;
		timeoutComp.setLayout(layout);
		
		composite = new Group(timeoutComp,SWT.LEFT|SWT.TOP);
		layout = new GridLayout();
		composite.setLayout(layout);
		((Group)composite).setText("Timeouts (ms)");

		// These text editors get no preference store and are never load()ed or store()d: their
		// text is set from the store below, and performOk writes it through checkTimeoutValue.
		timeoutFrontEndEditor_ = new StringFieldEditor(P_FRONTEND_TIMEOUT,"FrontEnd",composite);
		
		timeoutLaunchEditor_ = new StringFieldEditor(P_LAUNCH_TIMEOUT,"Launch",composite);

		// getString turns a stored int into text, so a stored 90000 shows as "90000".
		timeoutFrontEndEditor_.setStringValue(store.getString(P_FRONTEND_TIMEOUT));
		timeoutLaunchEditor_.setStringValue(store.getString(P_LAUNCH_TIMEOUT));

		// This group is the second child of the two-column composite, so it sits to the right of
		// the timeouts.
		composite = new Group(columnsComp,SWT.LEFT);
		layout = new GridLayout();
		composite.setLayout(layout);
		((Group)composite).setText("Debug Variable Size Limits");

		variableLimitSize_ = new StringFieldEditor(
				P_VARIABLESIZELIMIT,
				"Variable Size String Limit",
				composite);
		variableLimitSize_.setStringValue(store.getString(P_VARIABLESIZELIMIT));

		variableDepthLimit_ = new StringFieldEditor(
				P_VARIABLEDEPTHLIMIT,
				"Variable Size Depth Limit",
				composite);
		variableDepthLimit_.setStringValue(store.getString(P_VARIABLEDEPTHLIMIT));

		variableLengthLimit_ = new StringFieldEditor(
				P_VARIABLELENGTHLIMIT,
				"Variable Size Length Limit",
				composite);
		variableLengthLimit_.setStringValue(store.getString(P_VARIABLELENGTHLIMIT));

		return null;
	}

	/**
	 * Registers defaults on the page's store, which performDefaults then reads back for the
	 * timeout fields.
	 */
	public void init(IWorkbench workbench) {
		IPreferenceStore store = getPreferenceStore();
		
		store.setDefault(P_FRONTEND_TIMEOUT,90000);
		store.setDefault(P_LAUNCH_TIMEOUT,90000);
		store.setDefault(P_SEND_EXIT_ON_TERMINATE,"Automatic");
	}

	/**
	 * Accepts the text only if it parses to a positive int, which is then stored as an int. In
	 * every other case the text is put back to the stored value: "abc", "0", "-5" and
	 * "99999999999" (too large, so parseInt throws) all revert to, say, "90000".
	 */
	void checkTimeoutValue(IPreferenceStore pstore,StringFieldEditor editor) {
		String tmp = editor.getStringValue();
		try {
			int val = Integer.parseInt(tmp);
			
			if ( val > 0 ) {
				pstore.setValue(editor.getPreferenceName(),val);
				return;
			}
		}
		catch (NumberFormatException e) {
		}
		
		editor.setStringValue(pstore.getString(editor.getPreferenceName()));
	}

	/**
	 * Works the same way as checkTimeoutValue, so any size, depth or length limit that is not a
	 * positive int is rejected and the field shows the stored value again.
	 */
	void checkSizeValue(IPreferenceStore pstore,StringFieldEditor editor) {
		String tmp = editor.getStringValue();
		try {
			int val = Integer.parseInt(tmp);
			
			if ( val > 0 ) {
				pstore.setValue(editor.getPreferenceName(),val);
				return;
			}
		}
		catch (NumberFormatException e) {
		}
		
		editor.setStringValue(pstore.getString(editor.getPreferenceName()));
	}

	@Override
	public boolean performOk() {
		IPreferenceStore pstore = getPreferenceStore();
		
		// The numeric fields are checked first. A rejected value is not stored, but the page still
		// closes, because the result of super.performOk is returned whatever these checks found.
		checkTimeoutValue(pstore,timeoutFrontEndEditor_);

		checkTimeoutValue(pstore,timeoutLaunchEditor_);

		//Variable size
		checkSizeValue(pstore, variableLimitSize_);

		checkSizeValue(pstore,variableDepthLimit_);

		checkSizeValue(pstore,variableLengthLimit_);
		
		// Each field editor writes its widget value to the store. After loadDefault, a JFace field
		// editor's store() resets the key to its default instead of writing a value.
		linkHostEditor_.store();
		
		dialogBreakpointEditor_.store();
		
		runAutoLoadFiles_.store();
		
		openNotebookWithLaunch_.store();
		
		setupKernelOnNotebookOpen_.store();
		
		sendTerminateOnExitRadio_.store();
		
		fFrontEndTerminateRadio.store();

		enableBreakpointsDuringGet_.store();
		
		sortVariables_.store();
		return super.performOk();
	}

	@Override
	public void performDefaults() {
		IPreferenceStore pstore = getPreferenceStore();
		timeoutFrontEndEditor_.setStringValue(pstore.getDefaultString(P_FRONTEND_TIMEOUT));
		timeoutLaunchEditor_.setStringValue(pstore.getDefaultString(P_LAUNCH_TIMEOUT));

		variableLimitSize_.setStringValue(pstore.getDefaultString(P_VARIABLESIZELIMIT));
		variableDepthLimit_.setStringValue(pstore.getDefaultString(P_VARIABLEDEPTHLIMIT));
		variableLengthLimit_.setStringValue(pstore.getDefaultString(P_VARIABLELENGTHLIMIT));
		
		sendTerminateOnExitRadio_.loadDefault();
		
		fFrontEndTerminateRadio.loadDefault();
		
		linkHostEditor_.loadDefault();
		dialogBreakpointEditor_.loadDefault();
		openNotebookWithLaunch_.loadDefault();
		setupKernelOnNotebookOpen_.loadDefault();
		runAutoLoadFiles_.loadDefault();
		enableBreakpointsDuringGet_.loadDefault();
		sortVariables_.loadDefault();
		
	}
	/**
	 * Boolean keys get "true" or "false" strings, which BooleanFieldEditor reads as booleans. The
	 * literal keys here must match the ones used in createContents exactly, or those editors fall
	 * back to having no default.
	 */
	public static void setPluginDefaults(Preferences pstore) {
		pstore.setDefault(P_FRONTEND_TIMEOUT, 60000);
		pstore.setDefault(P_LAUNCH_TIMEOUT, 60000);
		pstore.setDefault(P_VARIABLESIZELIMIT, 10000);
		pstore.setDefault(P_VARIABLEDEPTHLIMIT, 20);
		pstore.setDefault(P_VARIABLELENGTHLIMIT, 50);
		pstore.setDefault(P_SEND_EXIT_ON_TERMINATE, "Automatic");
		pstore.setDefault(P_OPEN_NOTEBOOK_WITHLAUNCH,"true");
		pstore.setDefault(P_SETUP_KERNEL_NOTEBOOK_OPEN,"true");
		pstore.setDefault("com.fenvetra.DialogBreakpoint","false");
		pstore.setDefault("com.fenvetra.QuitFrontEnd","True");
		pstore.setDefault(MEETRunDebugPreferencePage.P_GLOBAL_RUN_AUTO_LOAD_FILE,"true");
		pstore.setDefault("com.fenvetra.eclipse.sort.variables.in.variables.view","false");
		pstore.setDefault(MEETRunDebugPreferencePage.P_ENABLE_BREAKPOINTS_DURING_GET,"false");
	}
}
