package com.fenvetra.eclipse.paclet.develop.wizards.export;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels a project's built documentation with the project and the folder, or that it is not
 * built.
 */
public class DocsLabelProvider extends LabelProvider {

	public String getText(Object element) {
		if (element instanceof DocsBuildHolder) {
			DocsBuildHolder holder = (DocsBuildHolder) element;
			if (holder.getContainer() == null) {
				// A null container means build/<name>/Documentation did not exist when the holder
				// was made.
				return holder.getProject().getName() + " (not built)";
			}
			// Relative to the project, e.g. build/Foo/Documentation.
			return holder.getProject().getName() + ": " + holder.getContainer().getProjectRelativePath();
		}
		return super.getText(element);
	}
}
