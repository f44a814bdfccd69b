/*
 * Preference page for help lookup: a base URL, a query suffix, and whether help opens in its own
 * view. Two text fields and a checkbox edit these in the base page's default flat layout. Defaults
 * are set in two places with equal values: setPluginDefaults writes them into a Preferences
 * object, and init writes them into the page's store when the workbench opens the page, so Restore
 * Defaults shows them.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MEETHelpPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	
	// this page's keys
	private static final String DEFAULT_HELP_IN_VIEW_VALUE = "true";
	private static final String DEFAULT_HELP_QUERY_VALUE = "?q=" ;
	private static final String DEFAULT_HELP_URL_VALUE = "http://search.example";

	public static final String P_HELP_URL_TEXT = "com.fenvetra.eclipse.help.url.text";
	public static final String P_HELP_QUERY_TEXT = "com.fenvetra.eclipse.help.query.text";
	public static final String P_HELP_IN_VIEW = "com.fenvetra.eclipse.help.in.view";
	/**
	 * Returns a new left-aligned SWT check button with the given label text, created as a child of
	 * parent.
	 */
	protected static Button createCheckbox(Composite parent, String label) {
		Button button= new Button(parent, SWT.CHECK | SWT.LEFT);
		button.setText(label);
		return button;
	}
	
	public MEETHelpPreferencePage() {
		super();
		setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
		setDescription("Help system settings");
	}

	@Override
	protected void createFieldEditors() {
				
		addField(new StringFieldEditor(MEETHelpPreferencePage.P_HELP_URL_TEXT, "Help URL", getFieldEditorParent()));
		addField(new StringFieldEditor(MEETHelpPreferencePage.P_HELP_QUERY_TEXT, "Help Query", getFieldEditorParent()));
	
		addField(new BooleanFieldEditor(MEETHelpPreferencePage.P_HELP_IN_VIEW, "Open Help in separate view", getFieldEditorParent()));

	}

	public void init(IWorkbench workbench) {
	
		// These literals repeat the private DEFAULT_ constants, so change both together to keep
		// the two default paths in step.
		getPreferenceStore().setDefault(MEETHelpPreferencePage.P_HELP_URL_TEXT, "http://search.example");
		getPreferenceStore().setDefault(MEETHelpPreferencePage.P_HELP_QUERY_TEXT, "?q=");

		// The boolean default is stored as the string "true"; the JFace store parses it when
		// BooleanFieldEditor asks for a boolean.
		getPreferenceStore().setDefault(MEETHelpPreferencePage.P_HELP_IN_VIEW, "true");

	}
	
	@Override
	public void performDefaults() {	
		super.performDefaults();
	}
	
	public static void setPluginDefaults(Preferences prefs) {
		 prefs.setDefault(P_HELP_URL_TEXT, DEFAULT_HELP_URL_VALUE);
		 prefs.setDefault(P_HELP_QUERY_TEXT, DEFAULT_HELP_QUERY_VALUE);
		 prefs.setDefault(P_HELP_IN_VIEW, DEFAULT_HELP_IN_VIEW_VALUE);

	}
	
	
	
	

}
