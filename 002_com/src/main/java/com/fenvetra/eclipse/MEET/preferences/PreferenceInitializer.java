/*
 * Registers the plugin's default preference values. Each page class first sets its own defaults on
 * the plugin's Preferences object. The remaining defaults are then set on the IPreferenceStore:
 * the incremental lexer flag, the installation keys and the debug launch assert flags.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	public void initializeDefaultPreferences() {
		Preferences prefs = MEETPlugin.getDefault().getPluginPreferences();
		MEETEditorPreferencePage.setPluginDefaults(prefs);
		AdvancedPreferencePage.setPluginDefaults(prefs);
		MEETHelpPreferencePage.setPluginDefaults(prefs);
		MEETRunDebugPreferencePage.setPluginDefaults(prefs);
		ExtraPreferencesPage.setPluginDefaults(prefs);
		FormatterPreferencePage.setPluginDefaults(prefs);
		
		IPreferenceStore p = MEETPlugin.getDefault().getPreferenceStore();

		p.setDefault("com.fenvetra.eclipse.editors.sourcemodel.incrementallexer", true);
		
		// With both installation keys defaulting to "", MathematicaInstallationsStore finds no
		// saved list and builds its "Default" entry from the separate install, kernel and
		// front-end preferences. No stored name matches, so the first entry becomes the default.
		p.setDefault(MathematicaInstallationsStore.MATHEMATICA_INSTALLATIONS_DEFAULT_NAME_KEY, "");
		p.setDefault(MathematicaInstallationsStore.MATHEMATICA_INSTALLATIONS_KEY, "");
		
		//defaults on debug launch config param
		p.setDefault("com.fenvetra.eclipse.rundebug.enable.asserts", true);
		p.setDefault("com.fenvetra.eclipse.rundebug.enable.system.asserts", false);

	}
}
