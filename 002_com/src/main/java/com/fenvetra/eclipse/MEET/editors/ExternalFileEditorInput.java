package com.fenvetra.eclipse.MEET.editors;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Editor input for a file outside the workspace, given as a java.io.File. It is the platform's
 * file-store input over the local file system, so the editor reads and saves it like any other
 * external file.
 */
public class ExternalFileEditorInput extends FileStoreEditorInput {

	public ExternalFileEditorInput(File file) {
		// The store comes from the local file system, so only a local file can be given here.
		super(EFS.getLocalFileSystem().fromLocalFile(file));
	}
}
