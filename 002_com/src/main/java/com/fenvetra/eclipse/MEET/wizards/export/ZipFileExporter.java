package com.fenvetra.eclipse.MEET.wizards.export;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.internal.wizards.datatransfer.IFileExporter;

/**
 * Writes the export into a zip file through the platform's zip exporter. Each folder gets one
 * entry, made the first time a path needs it.
 */
public class ZipFileExporter implements IExporter {

	IFileExporter fExporter;

	/**
	 * Folder entry names ending in "/", so each folder is written once per archive.
	 */
	Set fFolders = new HashSet();

	/**
	 * Opens (creates or replaces) the archive; linked resources are exported with their contents.
	 */
	public ZipFileExporter(String destination, boolean compress) throws IOException {
		this(new org.eclipse.ui.internal.wizards.datatransfer.ZipFileExporter(destination, compress, true));
	}

	/**
	 * Writes through the given platform exporter; TarFileExporter hands in the tar one.
	 */
	ZipFileExporter(IFileExporter exporter) {
		fExporter = exporter;
	}

	public void finished() throws IOException {
		fExporter.finished();
	}

	/**
	 * Entry names are relative: a full workspace path such as /P/a.m becomes P/a.m.
	 */
	public void write(IFile file, String destinationPath) throws IOException, CoreException {
		fExporter.write(file, new Path(destinationPath).makeRelative().toString());
	}

	/**
	 * Writes an entry for the folder and each of its parents not written yet. A folder entry has
	 * no resource of its own, so the workspace root stands in for its time stamp and attributes.
	 */
	public void createFolder(IPath destinationPath) throws IOException, CoreException {
		// Starts at one segment so parents come before children: /P/src/x writes "P/", "P/src/",
		// then "P/src/x/".
		for (int i = 1; i <= destinationPath.segmentCount(); i++) {
			// The trailing "/" is what marks the entry as a directory in the archive.
			String folder = destinationPath.uptoSegment(i).makeRelative().toString() + "/";
			if (fFolders.add(folder))
				fExporter.write(ResourcesPlugin.getWorkspace().getRoot(), folder);
		}
	}
}
