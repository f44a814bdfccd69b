/*
 * Keeps the listener list for a source buffer and lets subclasses notify each registered listener
 * of a change, in registration order.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSourceBuffer implements SourceBuffer {
	protected List listeners_;
	
	public AbstractSourceBuffer() {
		listeners_ = new ArrayList();
	}
	
	public void addChangeEventListener(SourceBufferChangeEventListener l) {
		// Duplicates are kept, so a listener registered twice is notified twice, and remove drops
		// only its first occurrence.
		listeners_.add(l);
	}
	
	public void removeChangeEventListener(SourceBufferChangeEventListener l) {
		listeners_.remove(l);
	}
	
	protected void fireEvent(SourceBufferChangeEvent e) {
		// The size is re-read on every pass, so a listener added during dispatch is called in the
		// same round.
		for (int i = 0; i < listeners_.size(); i++) {
			SourceBufferChangeEventListener currListener = (SourceBufferChangeEventListener)listeners_.get(i);
			currListener.bufferChanged(e);
		}
	}
}
