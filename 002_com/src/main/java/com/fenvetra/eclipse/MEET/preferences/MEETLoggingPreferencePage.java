package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.codeindex.CodeIndexerJob;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page
 * that is contributed to the Preferences dialog. By 
 * subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows
 * us to create a page that is small and knows how to 
 * save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */

public class MEETLoggingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {


	/**
	 * Editor and sync keys use short names, and the code-index keys use a qualified prefix. Stored
	 * values depend on these exact strings.
	 */
	public static final String P_ENABLE_EDITORLOGGING = "enableEDITORLOGGING";
	public static final String P_ENABLE_SYNC_LOGGING = "enableSYNCLOGGING";
	public static final String P_ENABLE_CODE_INDEX_LOGGING = "com.fenvetra.MEET.ENABLE_CODE_INDEX_LOGGING";
	public static final String P_ENABLE_CODE_INDEXFILE_LOGGING = "com.fenvetra.MEET.ENABLE_CODE_INDEXFILE_LOGGING";
	
	/**
	 * Kept as fields so that performOk can read their current values.
	 */
	private BooleanFieldEditor fCodeLogging;
	private BooleanFieldEditor fCodeFileLogging;
	
	
	public MEETLoggingPreferencePage() {
		super(GRID);
		setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
		setDescription("Logging settings");
	}
	
	/**
	 * All logging is off unless the user enables it.
	 */
	public static void setPluginDefaults(Preferences prefs){
		prefs.setDefault(P_ENABLE_EDITORLOGGING,false);
		prefs.setDefault(P_ENABLE_SYNC_LOGGING,false);
		prefs.setDefault(P_ENABLE_CODE_INDEX_LOGGING,false);
		prefs.setDefault(P_ENABLE_CODE_INDEXFILE_LOGGING,false);
	}
	
	@Override
	protected void performDefaults() {
		
		super.performDefaults();

	}

	/**
	 * Creates the field editors. Field editors are abstractions of
	 * the common GUI blocks needed to manipulate various types
	 * of preferences. Each field editor knows how to save and
	 * restore itself.
	 */
	public void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		// Editors are parented on these groups so they appear under the Editor and CodeIndexer
		// headings.
		Group group = new Group(parent, SWT.LEFT);
		group.setText("Editor");
		BooleanFieldEditor field = new BooleanFieldEditor(
			MEETLoggingPreferencePage.P_ENABLE_EDITORLOGGING,
			"&Enable Editor Logging", group);
		addField(field);
		field= new BooleanFieldEditor(
			MEETLoggingPreferencePage.P_ENABLE_SYNC_LOGGING,
			"&Enable Editor Synchronization Logging", group);
		addField(field);

		group = new Group(parent, SWT.LEFT);
		group.setText("CodeIndexer");
		fCodeLogging= new BooleanFieldEditor(
			MEETLoggingPreferencePage.P_ENABLE_CODE_INDEX_LOGGING,
			"&Enable Code Indexer Logging", group);
		addField(fCodeLogging);
		fCodeFileLogging= new BooleanFieldEditor(
			MEETLoggingPreferencePage.P_ENABLE_CODE_INDEXFILE_LOGGING,
			"&Enable Code Indexer Logging (each file)", group);
		addField(fCodeFileLogging);
		
		
	}
	
	public void init(IWorkbench workbench) {
		
	}

	/**
	 * The running indexer job is updated from the editors' current values before super.performOk
	 * writes them to the store. It does not wait for the store to change.
	 */
	@Override
	public boolean performOk() {
		
			// This may be null. In that case only the store is updated.
			CodeIndexerJob codeJob= MEETPlugin.getDefault().getCodeIndexerJob();
			if(codeJob!=null){
				codeJob.setCodeIndexerLogging(fCodeLogging.getBooleanValue(), fCodeFileLogging.getBooleanValue());
			}
	
		return super.performOk();
	}

}
