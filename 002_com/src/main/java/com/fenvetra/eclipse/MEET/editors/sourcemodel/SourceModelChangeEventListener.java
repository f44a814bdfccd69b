/*
 * Receives source model change events and exposes a name identifying the listener.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

public interface SourceModelChangeEventListener {

	void modelChanged(ModelChangeEvent mce);
	String getName();
}
