/*
 * Collects every file below a folder, depth first through its subfolders, into a list of
 * DocsFileHolder entries whose paths are relative to that folder.
 */
package com.fenvetra.eclipse.paclet.develop.wizards.export;

import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class WizardUtilities {

	/**
	 * Adds a DocsFileHolder for every file below the container, with its path relative to the
	 * container; nothing for null.
	 */
	public static void getMembers(List files, IResource container) {
		if (container instanceof IContainer) {
			// The start folder's segment count is cut from each file path, e.g.
			// /Proj/build/Foo/Documentation has 4 segments, so
			// /Proj/build/Foo/Documentation/English/Guides/Main.nb becomes English/Guides/Main.nb.
			addMembers(files, (IContainer) container, container.getFullPath().segmentCount());
		}
	}

	static void addMembers(List files, IContainer container, int baseSegments) {
		try {
			IResource[] members = container.members();
			for (int i = 0; i < members.length; i++) {
				if (members[i] instanceof IContainer) {
					addMembers(files, (IContainer) members[i], baseSegments);
				} else if (members[i] instanceof IFile) {
					files.add(new DocsFileHolder((IFile) members[i], members[i].getFullPath().removeFirstSegments(baseSegments)));
				}
			}
		} catch (CoreException e) {
			// A folder that cannot be listed is logged and skipped; files already added stay, and
			// the walk goes on in the parent folder.
			PacletDevelopPlugin.log(IStatus.WARNING, e.getMessage(), e);
		}
	}
}
