package com.fenvetra.mexpr.output;

import com.fenvetra.mexpr.MNormal;

/**
 * Writes one kind of normal expression for an <code>InputFormVisitor</code>; registered with
 * <code>InputFormVisitor.addFormatter</code> under the name of the head it handles.
 */
public interface OutputFormatter {

	/**
	 * Writes e through the visitor (<code>addOutput</code>, and <code>accept</code> on the parts).
	 * @return true if e was written; false leaves it to the visitor's own output.
	 */
	public boolean processOutput(InputFormVisitor visitor, MNormal e);
}
