/*
 * Grid-style preference page bound to the plugin's preference store. It offers text fields for a
 * user ID and a server address and a checkbox for verifying SSL peers. Each editor loads and saves
 * under its own key, so code reading these settings must use the same three keys.
 */
package com.fenvetra.eclipse.monline.preferences;

import com.fenvetra.eclipse.monline.MOnlinePlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MainPreferences extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public MainPreferences() 
	{
		// GRID lays labels and editors out in aligned columns.
		super(FieldEditorPreferencePage.GRID);
		IPreferenceStore store = MOnlinePlugin.getDefault().getPreferenceStore();
		setPreferenceStore(store);
	}

	public void init(IWorkbench workbench) 
	{	
	}

	@Override
	protected void createFieldEditors()
	{
		Composite parentComp = getFieldEditorParent();
		StringFieldEditor usernameEditor =  new StringFieldEditor(
			"com.fenvetra.eclipse.monline.username","Wolfram ID:",parentComp);
		
		StringFieldEditor serverEditor =  new StringFieldEditor(
				"com.fenvetra.eclipse.monline.server","Server Address:",parentComp);
		
		// SEPARATE_LABEL puts the checkbox label in its own column, so it lines up with the labels
		// of the string fields above.
		BooleanFieldEditor verifySSLEditor =  new BooleanFieldEditor(
				"com.fenvetra.eclipse.monline.verify.ssl.peers","Verify SSL Peers:",
				BooleanFieldEditor.SEPARATE_LABEL,parentComp);
		
		addField(usernameEditor);
		addField(serverEditor);
		addField(verifySSLEditor);
	}
}
