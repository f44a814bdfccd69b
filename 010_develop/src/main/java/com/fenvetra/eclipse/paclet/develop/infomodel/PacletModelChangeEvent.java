package com.fenvetra.eclipse.paclet.develop.infomodel;

/**
 * Sent to the listeners of a paclet model each time its fields have been read again from the
 * source.
 */
public class PacletModelChangeEvent {

	PacletModel fModel;

	/**
	 * Holds only the model; listeners read the new values from it.
	 */
	public PacletModelChangeEvent(PacletModel model) {
		fModel = model;
	}

	public PacletModel getModel() {
		return fModel;
	}
}
