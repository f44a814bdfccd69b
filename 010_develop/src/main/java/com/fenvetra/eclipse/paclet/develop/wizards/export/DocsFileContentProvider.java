/*
 * Lists, for a DocsBuildHolder, every file below its Documentation folder as DocsFileHolder
 * entries through WizardUtilities.getMembers; any other input, or a holder with no folder, gives
 * an empty array.
 */
package com.fenvetra.eclipse.paclet.develop.wizards.export;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Gives the files of a project's built documentation, for a DocsBuildHolder.
 */
public class DocsFileContentProvider implements IStructuredContentProvider {

	public Object[] getElements(Object inputElement) {
		List files = new ArrayList();
		if (inputElement instanceof DocsBuildHolder) {
			WizardUtilities.getMembers(files, ((DocsBuildHolder) inputElement).getContainer());
		}
		return files.toArray();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
