package com.fenvetra.eclipse.paclet.develop;

import com.fenvetra.eclipse.paclet.develop.buildtools.MRuntimeSelector;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class PacletDevelopPlugin extends AbstractUIPlugin {

	// Preference keys, as the preference page stores them
	static final String P_SETUP_DOCUMENTATION = "com.fenvetra.eclipse.paclet.setup.documentation.develop";
	static final String P_VALIDATE_PACLET_EDITOR = "com.fenvetra.eclipse.validate.paclet.editor";
	static final String P_MANUAL_DOCUMENTATION = "com.fenvetra.eclipse.manual.documentation";
	static final String P_MANUAL_DOCUMENTATION_LOCATION = "com.fenvetra.eclipse.manual.documentation.location";

	// The shared instance
	private static PacletDevelopPlugin plugin;

	/**
	 * These three are session state set by the paclet tools view, not preferences, so they are
	 * lost on restart.
	 */
	private boolean fPacletBuildView = false;
	private boolean fBuildCreateHTML = false;
	private MRuntimeSelector fMRuntimeSelector = null;

	/**
	 * The constructor
	 */
	public PacletDevelopPlugin() {
		// Set in the constructor and never cleared. The static helpers below throw
		// NullPointerException if no instance has been constructed.
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 */
	public static PacletDevelopPlugin getDefault() {
		return plugin;
	}

	@Override
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		store.setDefault(P_SETUP_DOCUMENTATION, true);
		store.setDefault(P_VALIDATE_PACLET_EDITOR, true);
		store.setDefault(P_MANUAL_DOCUMENTATION, false);
		// An empty location counts as unset: getDocumentationToolsLocation then returns null.
		store.setDefault(P_MANUAL_DOCUMENTATION_LOCATION, "");
	}

	public static boolean getSetupDocumentationDevelopment() {
		return plugin.getPreferenceStore().getBoolean(P_SETUP_DOCUMENTATION);
	}

	public static boolean validatePacletEditor() {
		return plugin.getPreferenceStore().getBoolean(P_VALIDATE_PACLET_EDITOR);
	}

	public static boolean isManualDocumentationSetting() {
		return plugin.getPreferenceStore().getBoolean(P_MANUAL_DOCUMENTATION);
	}

	/**
	 * Function paclets are supported only when the system property
	 * com.fenvetra.Paclet.FunctionPacletSupport is "true".
	 */
	public static boolean isFunctionPacletSupport() {
		// Boolean.getBoolean ignores case, so "TRUE" also enables it; a missing property means
		// false.
		return Boolean.getBoolean("com.fenvetra.Paclet.FunctionPacletSupport");
	}

	/**
	 * The name of the documentation tools folder, and of their package.
	 */
	public String getDocumentationBaseName() {
		return "DocumentationTools";
	}

	/**
	 * The folder that holds the documentation tools folder: the location set on the preference
	 * page when the tools are set manually, else this plug-in's own copy. Null if there is none.
	 */
	public String getDocumentationToolsLocation() throws IOException {
		if (isManualDocumentationSetting()) {
			String location = getPreferenceStore().getString(P_MANUAL_DOCUMENTATION_LOCATION);
			// An empty location becomes null, never "".
			return location.length() > 0 ? location : null;
		}
		URL bundleURL = FileLocator.find(getBundle(), new Path(getDocumentationBaseName()), null);
		// FileLocator.find returns null when the bundle has no such folder.
		if (bundleURL == null)
			return null;
		// toFileURL extracts the folder to disk when the plug-in is a jar.
		File tools = new File(FileLocator.toFileURL(bundleURL).getPath());
		// The parent is returned because the build adds toolsDir to $Path and then loads
		// DocumentationTools` by name. For example, ".../plugin/DocumentationTools" gives
		// ".../plugin". A manual location is used as given.
		return tools.getParentFile().getAbsolutePath();
	}

	/**
	 * Set while the paclet tools view is open.
	 */
	public void setPacletBuildView(boolean open) {
		fPacletBuildView = open;
	}

	public boolean isPacletBuildView() {
		return fPacletBuildView;
	}

	/**
	 * Whether a documentation build also creates HTML pages, as chosen in the paclet tools view.
	 */
	public void setBuildCreateHTML(boolean createHTML) {
		fBuildCreateHTML = createHTML;
	}

	public boolean getBuildCreateHTML() {
		return fBuildCreateHTML;
	}

	/**
	 * The engine a documentation build uses, as chosen in the paclet tools view; null while the
	 * view is closed.
	 */
	public void setMRuntimeSelector(MRuntimeSelector selector) {
		fMRuntimeSelector = selector;
	}

	public MRuntimeSelector getMRuntimeSelector() {
		return fMRuntimeSelector;
	}

	public static void log(int severity, String message, Throwable exception) {
		// Needs the plug-in instance, like the other static helpers.
		plugin.getLog().log(new Status(severity, plugin.getBundle().getSymbolicName(), message, exception));
	}

	public static void log(int severity, String message) {
		log(severity, message, null);
	}
}
