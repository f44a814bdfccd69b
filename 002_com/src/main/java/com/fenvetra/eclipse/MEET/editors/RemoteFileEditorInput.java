package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Wrapper class for a local or remote file editor input.
 */
public class RemoteFileEditorInput extends FileEditorInput {

	FileEditorInput editorInput;
	String filename_;
	
	/**
	 * The superclass is built from the wrapped input's file. equals, getAdapter, getFactoryId and
	 * getFile all delegate to the wrapped input.
	 */
	public RemoteFileEditorInput(FileEditorInput editorInput_) {
		super(editorInput_.getFile());
		editorInput = editorInput_;
		filename_ = null;
	}

	/**
	 * Supply the full filename of the file on the local system,
	 * to be used if this is a remote file.  This is the file that
	 * will actually be edited
	 */
	public void setFilename(String filename) {
		filename_ = filename;
	}

	/**
	 * Return the filename set in setFilename
	 */
	public String getFilename() {
		return filename_;
	}
	
	/**
	 * Only return true if filename has been set.
	 * 
	 */
	public boolean exists() {
		// Reports false until setFilename receives a non-null name. RemoteMDocumentProvider gives
		// such an input an empty document.
		if (filename_ != null)
			return true;
		else
			return false;
	}
	
	public boolean equals(Object obj) {
		// Equality is decided by the wrapped input compared against obj, not by this wrapper's own
		// state.
		return editorInput.equals(obj);
	}

	
	public Object getAdapter(Class adapter) {
		return editorInput.getAdapter(adapter);
	}

	
	public String getFactoryId() {
		return editorInput.getFactoryId();
	}

	
	public IFile getFile() {
		return editorInput.getFile();
	}
	
	
}
