/*
 * Callback interface through which a SourceBuffer hands change events to its registered listeners.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

public interface SourceBufferChangeEventListener {

	void bufferChanged(SourceBufferChangeEvent evt);

}
