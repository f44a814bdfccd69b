package com.fenvetra.eclipse.MEET.editors.sourcemodel;

public class ModelChangeEvent {

	MathematicaSourceModel src_;

	boolean reparsed_;

	boolean dirty_;

	/**
	 * The change is kept as an absolute interval [minOffset, minOffset+maxLength].
	 */
	public ModelChangeEvent(MathematicaSourceModel s, int minOffset, int maxLength) {
		src_= s;
		reparsed_ = false;
		dirty_ = false;
		minOffset_ = minOffset;
		maxOffset_ = minOffset+maxLength;
	}

	/**
	 * Returns the source model which changed.
	 */
	public MathematicaSourceModel getSource() {
		return src_;
	}

	/**
	 * For internal use only.
	 * @param reparsed boolean indicating if the underlying model was fully reparsed.
	 */
	public void setModelReparsed(boolean reparsed) {
		reparsed_ = reparsed;
	}

	/**
	 * For internal use only.  This is used to set the bounds
	 * of what has changed since the last notification.
	 * @param minOffset int;  the minimum offset of what has changed
	 */ 
	protected void setBounds(int minOffset, int maxOffset) {
		if (maxOffset > maxOffset_) {
			maxOffset_ = maxOffset;
		}
		if (minOffset < minOffset_) {
			minOffset_ = minOffset;
		}
	}

	/**
	 * Returns <code>true</code> if the model was fully reparsed after this change.
	 * @return boolean  indicating if the model was fully reparsed.
	 */
	public boolean getModelReparsed() {
		return reparsed_;
	}

	int minOffset_;

	/**
	 * Returns the minimum offset in the model that changed since the
	 * last notification.
	 * @return int offset of the minimum change point.
	 */
	public int getMinOffset() {
		return minOffset_;
	}

	int maxOffset_;

	/**
	 * Returns the maximum range in the model that has changed since
	 * the last notification.  This is the length from the minimum offset.
	 * @return int length of the maximum change point.
	 */
	public int getMaxLength() {
		return maxOffset_ - minOffset_;
	}

	/**
	 * For internal use only.  Sets the model dirty.
	 */
	public void setModelDirty(boolean dirty) {
		dirty_ = dirty;
	}

	/**
	 * Returns the dirty state of the underlying model.
	 * @return boolean indicating if the model is dirty.
	 */
	public boolean getModelDirty() {
		return dirty_;
	}


}
