/*
 * Exposes a local file path as a read-only Eclipse storage object, opening a fresh input stream on
 * each request.
 */
package com.fenvetra.eclipse.MEET.editors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class FileStorage implements IStorage {

	File fFile;
	public FileStorage( String file ) {
		fFile = new File( file );
	}
	
	public InputStream getContents() throws CoreException {
		try {
			// The caller owns and must close this stream.
			return new FileInputStream( fFile );
		}
		catch( FileNotFoundException e )
		{
			// A missing file is reported as an ERROR status under the plugin id, with an empty
			// message and the cause attached.
			throw new CoreException( new Status( IStatus.ERROR, "com.fenvetra.eclipse.MEET", 0, "", e ) );
		}
	}

	public IPath getFullPath() {
		// The absolute path is used, so relative names resolve against the working directory.
		return new Path( fFile.getAbsolutePath() );
	}

	public String getName() {
		return fFile.getName();
	}

	public boolean isReadOnly() {
		return true;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

}
