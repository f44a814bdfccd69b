/*
 * Defines a runnable export that walks each selected project resource recursively and hands
 * folders and files to an exporter set by the subclass's run. Each holder maps a resource to its
 * destination path. Folders are created before their children, and each file's parent folder is
 * created before the file is written. I/O and workspace failures are recorded in a shared status
 * rather than thrown, while cancellation and a subclass's overwrite check end the run with
 * InterruptedException.
 */
package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;

public abstract class ExportOperation implements IRunnableWithProgress {
    
	
    /**
     * Stays null while no error has occurred; the walk uses a non-null value as a signal to stop
     * descending into folders.
     */
    IStatus fStatus = null;
    IExporter fExporter;
    List fExports;
    
    boolean fOnlyCreateSelectedDirs = false;
    
	
    /**
     * Base operation that exports a list of project resources through an exporter.
     * @param exports List of ProjectExportHolders.
     * @param onlyCreateSelectedDirs Only create selected directories?
     */
	ExportOperation(List exports, boolean onlyCreateSelectedDirs)
	{
		fExports = exports;
		fOnlyCreateSelectedDirs = onlyCreateSelectedDirs;
	}
	
    public IStatus getStatus()
    {
        // Reports OK when nothing was recorded, and stores that OK status in the field.
        if (fStatus == null)
            fStatus = new MathematicaStatus(IStatus.OK, "");
        return fStatus;
    }
    
    void addError(String txt, Throwable e)
    {
        // Each call replaces the previous status, so only the most recent error is kept.
        fStatus = new MathematicaStatus(IStatus.ERROR, txt, e);
    }

    
    protected void exportResource( ProjectExportHolder export, IProgressMonitor monitor) throws InterruptedException {
        IResource resource = export.getResource();
        exportResource(resource, export, monitor);
    }

    protected void exportFileResource(IFile file, IPath destinationPath, IProgressMonitor monitor) throws InterruptedException
    {
        if (! file.isAccessible())
            return;
        
        try {
        	
        	// A single-segment path such as a.m sits at the root and needs no folder; for src/a.m
        	// the folder src is created first.
        	if (destinationPath.segmentCount() > 1)
        		fExporter.createFolder(destinationPath.removeLastSegments(1));
        	
        	// Hook for subclasses; returning true skips the file without counting work or checking
        	// for cancel.
        	if (checkFileExists(destinationPath))
        		return;
        	
            String destinationName = destinationPath.toString();
            monitor.subTask(destinationName);

            fExporter.write(file, destinationName);
        } catch (IOException e) {
        	addError("Error exporting file " + file, e);
        	
        } catch (CoreException e) {
        	addError("Error exporting file " + file, e);
        }
        // Counted once per accessible file even when the write failed. The cancel check then
        // throws InterruptedException if the user cancelled.
        monitor.worked(1);
        ModalContext.checkCanceled(monitor);
    }
    
    // recursively traverse the project structure, exporting each leaf IResource
    protected void exportResource(IResource exportResource,
			ProjectExportHolder export, IProgressMonitor monitor) throws InterruptedException {

    	IPath destinationPath = export.getDestinationPath(exportResource, fOnlyCreateSelectedDirs);
    	
    	
        // Files are exported even after an error was recorded; only folder descent is stopped by
        // fStatus.
        if (exportResource.getType() == IResource.FILE) {
            exportFileResource((IFile)exportResource, destinationPath, monitor);
        } else {
        	if (! exportResource.isAccessible())
        		return;
        	
        	// An earlier error prunes this entire subtree.
        	if (fStatus != null)
        		return;
        	
        	try {
                fExporter.createFolder(destinationPath);
                
                // Each child recomputes its own destination path from the same holder, keeping the
                // mapping consistent at every depth.
                IResource[] children = ((IContainer)exportResource).members();
                for (int i = 0; i < children.length; i++) {
                	exportResource(children[i], export, monitor);
                }

            } catch (IOException e) {
            	addError("Error exporting folder " + exportResource, e);
            } catch (CoreException e) {
            	addError("Error exporting folder " + exportResource, e);
            }        }
    }
    
    /**
     * The base operation never skips files; DirectoryExportOperation overrides this to prompt
     * before overwriting.
     */
    boolean checkFileExists(IPath destinationPath) throws InterruptedException
    {
    	return false;
    }


}
