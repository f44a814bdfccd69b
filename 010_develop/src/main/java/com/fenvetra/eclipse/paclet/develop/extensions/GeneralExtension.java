package com.fenvetra.eclipse.paclet.develop.extensions;

import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;

/**
 * An extension of a kind that has no class of its own, such as "Kernel": all its rules are kept
 * as they were read.
 */
public class GeneralExtension extends PacletExtension {

	public GeneralExtension(PacletModel model, String name) {
		// No known arguments, so every rule lands in the unknown list.
		super(model, name);
	}

	public PacletExtension createExtension(PacletModel model) {
		// The copy keeps this extension's name, since the kind has no fixed name.
		return new GeneralExtension(model, getExtensionName());
	}
}
