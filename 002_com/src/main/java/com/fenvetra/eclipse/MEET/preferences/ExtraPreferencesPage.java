/*
 * Shows extra settings on a hand-built PreferencePage: a size limit for parsed files, five boolean
 * options and a button that clears the metadata index through the plugin's code indexer job.
 * Because this is not a FieldEditorPreferencePage, createContents must give each editor the store
 * and load it, performOk must store each one, and performDefaults must reset each one by hand.
 * setPluginDefaults seeds the defaults as strings, and the static readers let other code query the
 * size limit, the project-references flag and the workspace DSE flag.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ExtraPreferencesPage extends PreferencePage implements 
		IWorkbenchPreferencePage {

	/**
	 * Kept as a string because setPluginDefaults passes every default as a string.
	 */
	private static final String DEFAULT_FILE_SIZE_LIMIT = "1000000";

	public static final String P_FILE_SIZE_LIMIT_FOR_PARSING = "com.fenvetra.metadata.filesize_limit";
	
	// Default is 'false' [project DSEs]
	public static final String P_WORKSPACE_DSE_FORMAT = "com.fenvetra.dse.override.static.dses";

	/**
	 * Private, so other classes read this setting only through useProjectReferences.
	 */
	private static final String P_USE_PROJECT_REFERENCES = "com.fenvetra.metadata.use_project_references";

	private BooleanFieldEditor fOnlySystemErrorEditor;

	private BooleanFieldEditor fWorkspaceDSEs;

	private BooleanFieldEditor fAdvancedFeatures;

	private BooleanFieldEditor fUseReferences;

	private BooleanFieldEditor fAddPacletDirectory;

	private IntegerFieldEditor fFileSizeLimit;
	
	private Button cleanMetadataButton_;

	/**
	 * Builds a left-aligned checkbox with the given label.
	 */
	protected static Button createCheckbox(Composite parent, String label) {
		Button button= new Button(parent, SWT.CHECK | SWT.LEFT);
		button.setText(label);
		return button;
	}
	
	public ExtraPreferencesPage() {
		setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
		setDescription("Extra and advanced settings");
	}

	@Override
	protected Control createContents(Composite composite) {
		IPreferenceStore store = getPreferenceStore();
		
		GridLayout layout = new GridLayout();
		// composite1 and composite2 hold two-column and one-column grids, while every editor and
		// the button below are created on composite itself.
		Composite composite1 = new Composite(composite, SWT.LEFT);
		layout = new GridLayout();
		layout.numColumns = 2;
		composite1.setLayout(layout);
		
		Composite composite2 = new Composite(composite1, SWT.LEFT);
		layout = new GridLayout();
		layout.numColumns = 1;
		composite2.setLayout(layout);

		fFileSizeLimit = new IntegerFieldEditor(P_FILE_SIZE_LIMIT_FOR_PARSING, 
				"Ignore files greater than (in bytes)", composite);
		
		fFileSizeLimit.setPreferenceStore(store);
		fFileSizeLimit.setPreferenceName(P_FILE_SIZE_LIMIT_FOR_PARSING);
		// The size field is filled from store.getInt rather than by load(), and is saved by
		// checkSizeValue in performOk rather than by the editor's own store().
		fFileSizeLimit.setStringValue(
				Integer.toString(
				store.getInt(P_FILE_SIZE_LIMIT_FOR_PARSING)));
		
		fOnlySystemErrorEditor = new BooleanFieldEditor("com.fenvetra.eclipse.only.system.errors" , 
				"Only report system errors", composite);
		fOnlySystemErrorEditor.setPreferenceStore(store);
		// load() copies the saved value into the checkbox; without it the box would not reflect
		// what is stored.
		fOnlySystemErrorEditor.load();

		fWorkspaceDSEs = new BooleanFieldEditor(P_WORKSPACE_DSE_FORMAT, 
				"Workspace DSEs (Experimental)", composite);
		fWorkspaceDSEs.setPreferenceStore(store);
		fWorkspaceDSEs.load();

		fAdvancedFeatures = new BooleanFieldEditor("com.fenvetra.eclipse.enable.advanced.features", 
				"Enable Advanced Technology", composite);
		fAdvancedFeatures.setPreferenceStore(store);
		fAdvancedFeatures.load();

		fUseReferences = new BooleanFieldEditor(P_USE_PROJECT_REFERENCES, 
				"Use Project References", composite);
		fUseReferences.setPreferenceStore(store);
		fUseReferences.load();

		fAddPacletDirectory = new BooleanFieldEditor("com.fenvetra.metadata.add_paclet_directory", 
				"Add Paclet Directory", composite);
		fAddPacletDirectory.setPreferenceStore(store);
		fAddPacletDirectory.load();

		cleanMetadataButton_ = new Button(composite, SWT.PUSH);
		cleanMetadataButton_.setText("Delete Metadata Index...");
		cleanMetadataButton_.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// cleanIndex runs only if the user answers yes in the confirmation dialog.
			public void widgetSelected(SelectionEvent e) {
				if (MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), 
						"Delete the Metadata Index", "Delete the Metadata Index?")) {
					MEETPlugin.getDefault().getCodeIndexerJob().cleanIndex();
				}
			}
			
		});
		
		return null;
	}

	public void init(IWorkbench workbench) {
		getPreferenceStore();
	}

	/**
	 * Stores the text as an int only when it parses to a number above zero; for 0, -5 or abc the
	 * text is reset to the value already in the store, so the bad entry is dropped instead of
	 * saved. checkSizeValue applies the same rule.
	 */
	void checkTimeoutValue(IPreferenceStore store, StringFieldEditor textBox) {
		String theValue = textBox.getStringValue();
		try {
			int timeout = Integer.parseInt(theValue);
			if (timeout > 0) {
				store.setValue(textBox.getPreferenceName(), timeout);
				return;
			}
		} catch (NumberFormatException e) {
			
		}
		textBox.setStringValue(store.getString(textBox.getPreferenceName()));
	}

	void checkSizeValue(IPreferenceStore store, StringFieldEditor textBox) {
		String theValue = textBox.getStringValue();
		try {
			int timeout = Integer.parseInt(theValue);
			if (timeout > 0) {
				store.setValue(textBox.getPreferenceName(), timeout);
				return;
			}
		} catch (NumberFormatException e) {
			
		}
		textBox.setStringValue(store.getString(textBox.getPreferenceName()));
	}

	@Override
	public boolean performOk() {
		getPreferenceStore();
		// The size limit is checked and stored first, then each checkbox value is written, and
		// only then does super.performOk run.
		checkSizeValue(getPreferenceStore(), fFileSizeLimit);
		fOnlySystemErrorEditor.store();
		fWorkspaceDSEs.store();
		fAdvancedFeatures.store();
		fUseReferences.store();
		fAddPacletDirectory.store();
		return super.performOk();
	}
	
	@Override
	public void performDefaults() {
		IPreferenceStore store = getPreferenceStore();
		fFileSizeLimit.setStringValue(store.getDefaultString(P_FILE_SIZE_LIMIT_FOR_PARSING));
		fOnlySystemErrorEditor.loadDefault();
		fWorkspaceDSEs.loadDefault();
		fAdvancedFeatures.loadDefault();
		fUseReferences.loadDefault();
		fAddPacletDirectory.loadDefault();
	}
	
	/**
	 * Every default is given as text; boolean and integer reads parse it, so "true" reads as true
	 * and "1000000" as 1000000.
	 */
	public static void setPluginDefaults(Preferences prefs) {
		prefs.setDefault(P_FILE_SIZE_LIMIT_FOR_PARSING, DEFAULT_FILE_SIZE_LIMIT);
		prefs.setDefault("com.fenvetra.eclipse.only.system.errors", "true");
		prefs.setDefault(P_WORKSPACE_DSE_FORMAT, "false");
		prefs.setDefault("com.fenvetra.eclipse.enable.advanced.features", "false");
		prefs.setDefault(P_USE_PROJECT_REFERENCES, "false");
		prefs.setDefault("com.fenvetra.metadata.add_paclet_directory", "false");
	}
	
	/**
	 * Reads the plugin's own store, unlike the two readers below, which take the store as an
	 * argument.
	 */
	public static boolean isProjectDSETurnedOn() {
		IPreferenceStore store = MEETPlugin.getDefault().getPreferenceStore();
        return store.getBoolean(P_WORKSPACE_DSE_FORMAT);
	}

	public static int getFileSizeLimitForParsing(
			IPreferenceStore preferenceStore) {
		return preferenceStore.getInt(P_FILE_SIZE_LIMIT_FOR_PARSING);
	}

	public static boolean useProjectReferences(
			IPreferenceStore preferenceStore) {
		return preferenceStore.getBoolean(P_USE_PROJECT_REFERENCES);
	}
}
