/*
 * Applies replacements straight to a StringBuffer, which is shared with the caller when one is
 * passed in, and can re-parse the current text into a fresh MathematicaSourceModel.
 */
package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;

public class StringBufferReplace implements ITransformHandler {

	StringBuffer fBuffer;
	
	public StringBufferReplace(StringBuffer b) {	
		fBuffer = b;
	}
	
	public StringBufferReplace(String s) {
		this(new StringBuffer(s));
	}
	
	/**
	 * Replaces from offset up to offset+len exclusive, so len 0 inserts the text.
	 */
	public void replace(int offset, int len, String text) {
		fBuffer.replace(offset, offset + len, text);		
	}

	public String toString() {
		return fBuffer.toString();
	}
	
	/**
	 * Replacements have already taken effect, so there is nothing further to apply.
	 */
	public boolean applyTransforms() {
		return true;
	}

	public MathematicaSourceModel getSourceModel() {
		StringSourceBufferImpl sb = new StringSourceBufferImpl(fBuffer.toString());
		MathematicaSourceModel m = new MathematicaSourceModel(sb);
		return m;
	}

}
