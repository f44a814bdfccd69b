package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * Writes data to the disk rather than to a zip file. Used to export a Paclet
 * to a Mathematica ``Applications`` directory.
 */
public class FileExporter implements IExporter {
	/**
	 * This is the root folder; every destination path is resolved relative to it.
	 */
	IPath fLocation;
	
	public FileExporter(IPath location) {
		fLocation = location;
	}
	
	/*
	 * @see IExporter#finished()
	 */
	public void finished() {
	}

	/*
	 * @see IExporter#write(IFile, String)
	 */
	public void write(IFile resource, String destinationPath) throws IOException, CoreException {
		IPath fullPath = fLocation.append(destinationPath);
		writeFile(resource, fullPath);
	}

	/**
	 * Writes the contents of the file to the given destination path.
	 * Closes both streams in all cases.
	 * @param file the file to export
	 * @throws CoreException
	 * @throws IOException 
	 */
	protected void writeFile(IFile file, IPath destinationPath) throws IOException, CoreException {
		OutputStream output = null;
		InputStream contentStream = null;
		try {
			contentStream = new BufferedInputStream(file.getContents(false));
			// FileOutputStream truncates an existing file, so the target is replaced rather than
			// appended to.
			output = new BufferedOutputStream(new FileOutputStream(destinationPath.toOSString()));  		
			int available = contentStream.available();
			// available() is only an estimate and may be 0. The chunk size is therefore between 1
			// and DEFAULT_BUFFER_SIZE; a 100-byte file gets a 100-byte buffer.
			available = available <= 0 ? DEFAULT_BUFFER_SIZE : available;		
			int chunkSize = Math.min(DEFAULT_BUFFER_SIZE, available); /* at least one byte */		
			byte[] readBuffer = new byte[chunkSize];
			int n = contentStream.read(readBuffer);
			// read() returns -1 at end of stream, which ends the loop.
			while (n > 0) {
				output.write(readBuffer, 0, n);
				n = contentStream.read(readBuffer);
			}
		} finally {
			// A failure to close the input is only logged, so the output is still closed. An
			// exception from closing the output does propagate.
			if (contentStream != null) {
				try {
					contentStream.close();
				} catch (IOException e) {
					MEETPlugin.log(IStatus.ERROR, "Error closing input stream for file: " + file.getLocation(), e);
				}
			}
			if (output != null) {
				output.close();
			}
		}
	}


	/**
	 * @see com.fenvetra.eclipse.MEET.wizards.export.IExporter#createFolder(org.eclipse.core.runtime.IPath)
	 * @param destinationPath
	 */
	public void createFolder(IPath destinationPath) throws IOException, CoreException {
		// mkdirs() creates any missing parent folders as well; folders that already exist are left
		// alone.
		for (int i = 1; i <= destinationPath.segmentCount(); i++) {			
			IPath newSeg = destinationPath.uptoSegment(i);
			newSeg = fLocation.append(destinationPath);
			
			File file = new File(newSeg.toOSString());
			if (! file.exists()) {
				file.mkdirs();
			}
		}
	}

	void createFolderImpl(IPath path) {
		File f = new File(path.toOSString());
		f.mkdir();
	}
	
	/** Buffer size for file I/O */
	private static final int DEFAULT_BUFFER_SIZE = 16384;
}
