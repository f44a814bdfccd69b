/*
 * Holds an offset, a length and a redraw flag set at construction. Only getters are public,
 * although the fields are package-visible.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

public class ModelRegion {

	int offset_;
	
	int length_;
	
	boolean redraw_;
	
	public ModelRegion(int offset, int length, boolean redraw) {
		offset_ = offset;
		length_ = length;
		redraw_ = redraw;
	}
	
	public int getOffset() {
		return offset_;
	}
	
	public int getLength() {
		return length_;
	}
	
	public boolean getRedraw() {
		return redraw_;
	}
	
}
