/*
 * Preference page with two checkboxes that control assertions in run and debug sessions. Each
 * checkbox is a BooleanFieldEditor bound to the plugin's store. init registers defaults in the
 * JFace store, and setPluginDefaults registers the same keys and values in a core Preferences
 * object. Values are written only when performOk runs.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MEETRunDebugAssertPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage {

	/**
	 * Created in createContents; performOk and performDefaults depend on createContents having run
	 * first.
	 */
	private BooleanFieldEditor enableAsserts_;
	private BooleanFieldEditor enableSystemAsserts_;

	public MEETRunDebugAssertPreferencePage() {
		setPreferenceStore(MEETPlugin.getDefault().getPreferenceStore());
		setDescription(
			"Changes do not take effect until debug sessions have been restarted.");
	}

	protected Control createContents(Composite composite) {
		IPreferenceStore store = getPreferenceStore();
		Group buildComposite = new Group(composite, SWT.LEFT);
		GridLayout layout = new GridLayout();
		buildComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		buildComposite.setLayoutData(data);
		enableAsserts_ =
			new BooleanFieldEditor(
				"com.fenvetra.eclipse.rundebug.enable.asserts",
				"Enable asserts",
				buildComposite);
		// Store before load, so load can fall back to the defaults registered in init.
		enableAsserts_.setPreferenceStore(store);
		enableAsserts_.load();
		enableSystemAsserts_ =
			new BooleanFieldEditor(
				"com.fenvetra.eclipse.rundebug.enable.system.asserts",
				"Enable advanced asserts",
				buildComposite);
		enableSystemAsserts_.setPreferenceStore(store);
		enableSystemAsserts_.load();
		return null;
	}

	public void init(IWorkbench workbench) {
		IPreferenceStore store = getPreferenceStore();
		// These keys and defaults must match both createContents and setPluginDefaults, or the two
		// stores would disagree.
		store.setDefault("com.fenvetra.eclipse.rundebug.enable.asserts", true);
		store.setDefault("com.fenvetra.eclipse.rundebug.enable.system.asserts", false);
	}

	public boolean performOk() {
		enableAsserts_.store();
		enableSystemAsserts_.store();
		return super.performOk();
	}

	/**
	 * Resets both checkboxes to the registered defaults; nothing is saved until performOk.
	 */
	public void performDefaults() {
		enableAsserts_.loadDefault();
		enableSystemAsserts_.loadDefault();
	}

	/**
	 * Same keys and values as init (asserts on, advanced asserts off), set on a core Preferences
	 * object instead of the page's store.
	 */
	public static void setPluginDefaults(Preferences prefs) {
		prefs.setDefault("com.fenvetra.eclipse.rundebug.enable.asserts", true);
		prefs.setDefault("com.fenvetra.eclipse.rundebug.enable.system.asserts", false);
	}

}
