package com.fenvetra.eclipse.paclet.develop.extensions;

import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;

/**
 * Paclet "Application" extension; its Root argument names the folder of the application and
 * defaults to the empty string.
 */
public class ApplicationExtension extends PacletExtension {

	public final static String Name = "Application";

	final static String fRootStr = "Root";

	public ApplicationExtension(PacletModel model) {
		super(model, Name);
		// Root is the only known argument; other rules are kept as unknown.
		setExtensions(new ExtensionArgument[] {
			new StringExtensionArgument(this, fRootStr, "")
		});
	}

	public String getRoot() {
		return getArgumentStringValue(fRootStr);
	}

	public PacletExtension createExtension(PacletModel model) {
		// A new extension has Root unset, so it is written without Root until it is set.
		return new ApplicationExtension(model);
	}
}
