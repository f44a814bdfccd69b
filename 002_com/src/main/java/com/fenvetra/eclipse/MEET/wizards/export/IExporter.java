package com.fenvetra.eclipse.MEET.wizards.export;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/** Interface defining how a file exporter should behave **/
public interface IExporter {
    /*
     * Complete the export operation by closing any resources and
     * services. Any outstanding IO operations must be completed
     * before this method is called.
     */
    public void finished() throws IOException;

    /**
     * Writes the contents of the given file to the given destination path.
     * @param file the file to export
     * @param destinationPath output path corresponding to the IFile
     * @throws IOException
     * @throws CoreException
     */
    public void write(IFile file, String destinationPath) throws IOException, CoreException;

    /**
     * Creates the folder at the given destination path.
     */
    public void createFolder(IPath destinationPath) throws IOException, CoreException;
}
