/*
 * Exports project resources into a plain directory tree rooted at a destination path, using a file
 * exporter with the shared recursive walk from the base operation. Before each file is written,
 * the checkFileExists override asks the user whether to overwrite an existing target. A "Yes to
 * All" answer switches the operation into overwrite mode for every remaining file, and "Cancel"
 * aborts the run.
 */
package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class DirectoryExportOperation extends ExportOperation {

	IPath fDestination;
	/**
	 * Once true, checkFileExists stops asking; set by setOverwrite or by a "Yes to All" answer.
	 */
	boolean fOverwrite = false;
	
	static final String YES = "Yes";
	static final String YES_ALL = "Yes to All";
	static final String NO = "No";
	static final String CANCEL = "Cancel";
	
	/**
	 * This exporter creates a directory structure where the contents
	 * is based on a list of constructed resources.
	 * @param destination Top-most Parent of all exported files.
	 * @param exports List of resources to place in the exporter
	 * @param onlyCreateSelectedDirs Only create selected directories?
	 */
	public DirectoryExportOperation(IPath destination, List exports, boolean onlyCreateSelectedDirs)
	{
		super(exports, onlyCreateSelectedDirs);
		fDestination = destination;
	}
	
	public void setOverwrite(boolean value)
	{
		fOverwrite = value;
	}

	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		
		fExporter = new FileExporter(fDestination);
		
		Iterator iter = fExports.iterator();
		while (iter.hasNext()) {
			ProjectExportHolder holder = (ProjectExportHolder) iter.next();
			// After any error has been recorded, the remaining holders are skipped rather than
			// exported.
			if (fStatus != null)
				continue;
			exportResource(holder, monitor);
		}
	}
	
	boolean checkFileExists(IPath destinationPath) throws InterruptedException
	{
		// Returns true only when the file should be skipped; false means write it.
		if( fOverwrite) return false;
		
		IPath fullPath = fDestination.append(destinationPath);
		File test = fullPath.toFile();
		if (! test.exists())
			return false;
		
		String fName = fullPath.lastSegment();
		String dName = fullPath.removeLastSegments(1).toOSString();
		String text = "Overwrite '" + fName + "' in folder '" + dName + "'?";
		String[] options =		{	YES, YES_ALL, NO, CANCEL  };
		String response = MEETDialogs.multiOptionDialog("Question", 
				text, CANCEL, options);

		// "Yes" allows just this file, while "Yes to All" also sets fOverwrite so later files skip
		// the dialog.
		if (response.equals(YES)) 
			return false;
		if (response.equals(YES_ALL)) {
			fOverwrite = true;
			return false;
		}
		if (response.equals(NO))
			return true;
		// "Cancel", which is also the dialog's default, or any other unmatched response throws
		// InterruptedException. That propagates through exportFileResource and out of run, ending
		// the whole export.
		throw new InterruptedException();
	}

}
