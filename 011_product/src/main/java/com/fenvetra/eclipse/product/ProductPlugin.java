/*
 * Activates the plug-in and keeps it registered as a workbench listener while the bundle runs. On
 * a normal shutdown it checks whether an editor with the welcome page's name is open and saves
 * that flag under SHOW_WELCOME, which the startup class reads on the next launch to decide whether
 * to reopen the page. The constructor stores the shared instance that getPlugin and the static log
 * helpers rely on.
 */
package com.fenvetra.eclipse.product;

import com.fenvetra.eclipse.product.handlers.WelcomePageHandler;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class ProductPlugin extends AbstractUIPlugin implements IWorkbenchListener {

	// The shared instance
	private static ProductPlugin plugin;
	
	/**
	 * Preference key written in preShutdown and read by OpenWelcomeStartup at startup.
	 */
	public static final String SHOW_WELCOME = "com.fenvetra.eclipse.product.showwelcome";
	
	/**
	 * The constructor
	 */
	public ProductPlugin() {
		// getPlugin returns null until the framework has built this activator, so the static log
		// methods depend on this assignment.
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ProductPlugin getPlugin() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Registering here is what makes preShutdown run; stop removes the listener again.
		PlatformUI.getWorkbench().addWorkbenchListener(this);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		PlatformUI.getWorkbench().removeWorkbenchListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchListener#postShutdown(org.eclipse.ui.IWorkbench)
	 */
	public void postShutdown(IWorkbench workbench) {
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchListener#preShutdown(org.eclipse.ui.IWorkbench, boolean)
	 */
	public boolean preShutdown(IWorkbench workbench, boolean forced) {

		// On a forced shutdown, skip remembering the welcome page state:
		if (forced) {
			// Returning true lets a forced shutdown go ahead, and the saved preference keeps its
			// previous value.
			return true;
		}

		boolean isWelcomeOpen = false;
		// Only the active page of the active window is scanned, so a welcome editor in another
		// window or page is not counted.
		IEditorReference[] editors =
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
		for (IEditorReference iEditorReference : editors) {
			// Matched by displayed name, so any editor with this exact name counts as the welcome
			// page.
			if (iEditorReference.getName().equals(WelcomePageHandler.editorName)) {
				isWelcomeOpen = true;
			}
		}
		final IPreferenceStore store = getPreferenceStore();
		// Other store types are left untouched, so nothing is recorded for them.
		if (store instanceof ScopedPreferenceStore) {
			final ScopedPreferenceStore eStore = (ScopedPreferenceStore) store;
			// A default of true agrees with the startup check, which opens the page when no value
			// is stored.
			eStore.setDefault(SHOW_WELCOME, true );
			eStore.setValue(SHOW_WELCOME, isWelcomeOpen);
			try {
				// Writes the value to disk now rather than waiting; a failure is only logged and
				// shutdown still proceeds.
				eStore.save();
			} catch (IOException e) {
				log(IStatus.ERROR, e);
			}
		}
		return true;
	}

	public static void log(int errorLevel, String message, Throwable exception) {
		// Every entry carries the plug-in's bundle id as its source.
		getPlugin().getLog().log(new Status(errorLevel, "com.fenvetra.eclipse.product", message, exception));
	}

	public static void log(int errorLevel, Throwable exception) {
		// Logs with an empty message, leaving the exception as the only detail.
		log(errorLevel, "", exception);
	}
}
