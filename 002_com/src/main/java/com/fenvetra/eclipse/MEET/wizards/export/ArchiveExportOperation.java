package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ArchiveExportOperation extends ExportOperation {

	String fDestination;
	boolean fCompress;
	boolean fTarFormat;
	
    /**
     * This class creates and exports to an archive file (tar or zip).
     * @param destination Destination of the archive file
     * @param exports List of resources to export.
     * @param compress Compress the archive?
     * @param tarformat Tar format?
     * @param onlyCreateSelectedDirs Only Create Selected Directories?
     */
	public ArchiveExportOperation(String destination, List exports, boolean compress, boolean tarformat, boolean onlyCreateSelectedDirs) {
		super(exports, onlyCreateSelectedDirs);
		fDestination = destination;
		fCompress = compress;
		fTarFormat = tarformat;
	}	
	
	/**
	 * Opens the archive, exports every holder, then closes it. If opening fails, nothing is
	 * exported and only that error is recorded. Later holders are still exported after an error,
	 * and each new error replaces the previous one.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {

		try {
			if (fTarFormat)
				fExporter = new TarFileExporter(fDestination, fCompress);
			else 
				fExporter = new ZipFileExporter(fDestination, fCompress);
		} catch (IOException e) {
			addError("An error was encountered opening the archive.", e);
			return;
		}
		
		Iterator iter = fExports.iterator();
		while (iter.hasNext()) {
			ProjectExportHolder holder = (ProjectExportHolder) iter.next();
			exportResource(holder, monitor);
		}
		
		try {
			// Called once after all entries are written; a failure here is reported as a closing
			// error.
			fExporter.finished();
		} catch (IOException e) {
			addError("An error was encountered closing the archive.", e);
			return;
		}
	}
	
}
