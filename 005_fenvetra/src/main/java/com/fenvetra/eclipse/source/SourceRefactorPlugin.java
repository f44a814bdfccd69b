package com.fenvetra.eclipse.source;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class SourceRefactorPlugin extends AbstractUIPlugin {

	// The shared instance
	private static SourceRefactorPlugin plugin;

	/**
	 * The constructor
	 */
	public SourceRefactorPlugin() {
		// The shared instance is the last one constructed; getDefault returns null until the
		// platform has created the plug-in.
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 */
	public static SourceRefactorPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the descriptor of an image in this plug-in, e.g. "/icons/conflict.gif"; null if there
	 * is no such image.
	 */
	public ImageDescriptor getImage(String path) {
		// Looked up in this plug-in's own bundle, so the path is relative to the bundle root.
		return imageDescriptorFromPlugin(getBundle().getSymbolicName(), path);
	}
}
