package com.fenvetra.eclipse.jlink;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class JLinkPlugin extends AbstractUIPlugin {

	// The shared instance
	private static JLinkPlugin plugin;

	/**
	 * The constructor
	 */
	public JLinkPlugin() {
		// Publishes the shared instance; getDefault returns null until the platform has made the
		// plug-in.
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 */
	public static JLinkPlugin getDefault() {
		return plugin;
	}

	/**
	 * An error status of this plug-in with the given code and message.
	 */
	public IStatus getErrorStatus(int code, String message) {
		// The plug-in id comes from the bundle, so this needs the plug-in's bundle to be set.
		return new Status(IStatus.ERROR, getBundle().getSymbolicName(), code, message, null);
	}
}
