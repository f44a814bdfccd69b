/*
 * Reports one buffer change: the buffer it came from, a change number, offsets and lengths, and
 * summary extents.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

public interface SourceBufferChangeEvent {
	SourceBuffer getSource();
	int getChangeNumber();
	int getOffset(int n);
	int getLength(int n);
	int getOffset();
	int getLength();
	int getTextLength();
	int getMinOffset();
	int getMaxLength();
}
