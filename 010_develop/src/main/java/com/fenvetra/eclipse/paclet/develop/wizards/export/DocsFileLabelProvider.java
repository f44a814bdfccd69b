package com.fenvetra.eclipse.paclet.develop.wizards.export;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels a file of the built documentation with its path below the Documentation folder.
 */
public class DocsFileLabelProvider extends LabelProvider {

	public String getText(Object element) {
		if (element instanceof DocsFileHolder) {
			return ((DocsFileHolder) element).getPath().toString();
		}
		// Other elements get LabelProvider's default text.
		return super.getText(element);
	}
}
