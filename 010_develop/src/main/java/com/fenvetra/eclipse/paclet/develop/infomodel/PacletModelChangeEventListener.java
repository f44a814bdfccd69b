/*
 * Implemented to hear each time a paclet model's fields are read again.
 */
package com.fenvetra.eclipse.paclet.develop.infomodel;

public interface PacletModelChangeEventListener {

	public void modelChanged(PacletModelChangeEvent e);
}
