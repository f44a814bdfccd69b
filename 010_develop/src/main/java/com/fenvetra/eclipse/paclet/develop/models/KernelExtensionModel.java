package com.fenvetra.eclipse.paclet.develop.models;

import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;

/**
 * The model kept for the Kernel extension of a paclet.
 */
public class KernelExtensionModel implements PacletExtensionModel {

	PacletModel fPacletModel;

	public KernelExtensionModel(PacletModel model) {
		fPacletModel = model;
	}
}
