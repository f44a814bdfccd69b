package com.fenvetra.eclipse.monline.filemodel;

import org.eclipse.core.resources.IFile;

/**
 * Class combines remote and local files for copying to and from.
 * 
 * 
 */
public class FileCopyPair {
	/**
	 * The remote side of the pair; toString needs it non-null, while the local side may be null.
	 */
	File fRemoteFile;
	IFile fLocalFile;

	public FileCopyPair(File rFile, IFile lFile) {
		fRemoteFile = rFile;
		fLocalFile = lFile;
	}

	public File getRemoteFile() {
		return fRemoteFile;
	}

	public IFile getLocalFile() {
		return fLocalFile;
	}

	public String toString() {
		return fRemoteFile.toString() + " :: "
				+ (fLocalFile != null ? fLocalFile.toString() : "");
	}
}
