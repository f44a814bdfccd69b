package com.fenvetra.eclipse.MEET.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBufferChangeEvent;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBufferChangeEventListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * The source buffer over a document that is not a Mathematica document: its edits reach the
 * change listeners, such as the source model, once, in one batch a second after the last edit.
 */
class SourceBufferTest {

	@Test
	void eachEditReachesTheListenersOnce() throws Exception {
		Document document = new Document("f[x]\n");
		SourceBuffer buffer = new SourceBuffer(document);
		final List events = new ArrayList();
		buffer.addChangeEventListener(new SourceBufferChangeEventListener() {
			public void bufferChanged(SourceBufferChangeEvent evt) {
				synchronized (events) {
					events.add(evt);
					events.notifyAll();
				}
			}
		});
		buffer.replace(0, 0, "a");
		buffer.putCharAt(1, 'b');
		synchronized (events) {
			long end = System.currentTimeMillis() + 10000;
			while (events.isEmpty() && System.currentTimeMillis() < end) {
				events.wait(500);
			}
		}
		assertEquals("abf[x]\n", document.get());
		assertEquals(1, events.size());
		MEETSourceBufferChangeEvent batch = (MEETSourceBufferChangeEvent) events.get(0);
		assertEquals(1, batch.getChangeNumber());
		assertEquals(0, batch.getOffset(0));
		assertEquals("ab", batch.events_[0].getText());
	}
}
