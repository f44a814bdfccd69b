package com.fenvetra.eclipse.MEET.loggers;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import org.eclipse.jface.text.DocumentEvent;

/**
 * Collects text lines through addText and ignores document and model events; getLogText hands back
 * the accumulated text and starts a new empty buffer, so each call returns only the lines added
 * since the previous call.
 */
public class SynchronizationLogger extends EditorLogger {

	StringBuffer fBuffer = new StringBuffer();
	
	public SynchronizationLogger(MathematicaSourceEditor editor) {
		super(editor);
	}

	void addDocumentEvent(DocumentEvent e) {
	}

	public void addModelEvents(int minOffset, int maxLength) {
	}

	public String getLogText() {
		String res = fBuffer.toString();
		fBuffer = new StringBuffer();
		return res;
	}
	
	public synchronized void addText(String txt) {
		fBuffer.append(txt);
		fBuffer.append("\n");
	}
}
