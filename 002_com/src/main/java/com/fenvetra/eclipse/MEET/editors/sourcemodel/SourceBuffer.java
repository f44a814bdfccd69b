/*
 * Declares a mutable character buffer with offset reads, character and range edits, whole-text
 * replacement, line lookup by offset and change-listener registration.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

public interface SourceBuffer {
	int getLength();
	char getCharAt(int offset);
	void putCharAt(int nParPos, char chChar);
	void replace(int offset, int length, String text);
	void set(String text);
	String get(int nOff, int nLen);
	void addChangeEventListener(SourceBufferChangeEventListener l);
	void removeChangeEventListener(SourceBufferChangeEventListener l);
	String toString();
	int getLineOfOffset(int offs);
}
