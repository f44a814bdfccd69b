/*
 * Called with a DocumentationChangeEvent each time a documentation model lists its pages again.
 */
package com.fenvetra.eclipse.paclet.develop.documentation;

public interface DocumentationChangeEventListener {

	public void modelChanged(DocumentationChangeEvent e);
}
