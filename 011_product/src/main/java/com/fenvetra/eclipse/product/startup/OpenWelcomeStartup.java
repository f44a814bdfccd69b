/*
 * At workbench startup, opens the welcome page unless the last normal shutdown saved it as closed.
 */
package com.fenvetra.eclipse.product.startup;

import com.fenvetra.eclipse.product.ProductPlugin;
import com.fenvetra.eclipse.product.handlers.WelcomePageHandler;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class OpenWelcomeStartup implements IStartup {

	private ProductPlugin plugin;
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	public void earlyStartup() {
		plugin = ProductPlugin.getPlugin();
		final IPreferenceStore store = plugin.getPreferenceStore();
		if (store instanceof ScopedPreferenceStore) {
			final ScopedPreferenceStore eStore = (ScopedPreferenceStore) store;
			// A missing key, as on first run, or a stored true opens the page; only a stored false
			// suppresses it.
			if (!eStore.contains(ProductPlugin.SHOW_WELCOME) || eStore.getBoolean(ProductPlugin.SHOW_WELCOME)) {
				final IWorkbench workbench = PlatformUI.getWorkbench();
				// earlyStartup runs off the UI thread, so opening the editor is posted to the
				// display thread.
				workbench.getDisplay().asyncExec(new Runnable() {
					public void run() {
						WelcomePageHandler.openWelcome();
					}
				});
			}
		}
	}
	
}
