/*
 * Template preference page bound to the plugin's preference store, template store and context type
 * registry. It saves plugin preferences whenever OK is pressed.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.texteditor.templates.TemplatePreferencePage;

public class MathematicaTemplatePreferencesPage extends TemplatePreferencePage
		implements IWorkbenchPreferencePage {

	public MathematicaTemplatePreferencesPage() {
		super();
		setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
		setTemplateStore(MEETPlugin.getDefault().getTemplateStore());
		setContextTypeRegistry(MEETPlugin.getDefault().getContextTypeRegistry());
	}

	@Override
	public boolean performOk() {
		// The superclass saves the templates first; the plugin preferences are then saved at once
		// rather than later.
		boolean ok = super.performOk();
		MEETPlugin.getDefault().savePluginPreferences();
		return ok;
	}



}
