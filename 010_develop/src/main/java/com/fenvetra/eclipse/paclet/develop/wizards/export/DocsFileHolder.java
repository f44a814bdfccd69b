package com.fenvetra.eclipse.paclet.develop.wizards.export;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * A file of the built documentation and its path below the Documentation folder, e.g.
 * English/Guides/Main.nb.
 */
public class DocsFileHolder {

	IFile fFile;
	IPath fPath;

	public DocsFileHolder(IFile file, IPath path) {
		fFile = file;
		fPath = path;
	}

	public IFile getFile() {
		return fFile;
	}

	/**
	 * Shown as the file's label by DocsFileLabelProvider.
	 */
	public IPath getPath() {
		return fPath;
	}
}
