package com.fenvetra.eclipse.MEET.editors.sourcemodel;

/**
 * A single change of a SourceBuffer given by plain numbers: the changed span (offset, length) and
 * the region the model has to look at again (minOffset, maxLength). The span's length also counts
 * as the length of the new text.
 */
public class DefaultSourceBufferChangeEvent implements SourceBufferChangeEvent {

	SourceBuffer src_;

	/**
	 * minOffset and maxLength are stored as given and are not checked against offset and length.
	 */
	int offset_, length_, minOffset_, maxLength_;

	public DefaultSourceBufferChangeEvent(SourceBuffer s, int offset, int length, int minOffset, int maxLength) {
		src_ = s;
		offset_ = offset;
		length_ = length;
		minOffset_ = minOffset;
		maxLength_ = maxLength;
	}

	public SourceBuffer getSource() {
		return src_;
	}

	/**
	 * A single change, so there are no numbered changes and the indexed getters give 0.
	 */
	public int getChangeNumber() {
		return 0;
	}

	public int getOffset(int n) {
		// n is ignored, since there are no numbered changes.
		return 0;
	}

	public int getLength(int n) {
		return 0;
	}

	public int getOffset() {
		return offset_;
	}

	public int getLength() {
		return length_;
	}

	public int getTextLength() {
		// The new text's length is the span's length, so this event cannot show a change of the
		// buffer's size.
		return length_;
	}

	public int getMinOffset() {
		return minOffset_;
	}

	public int getMaxLength() {
		return maxLength_;
	}
}
