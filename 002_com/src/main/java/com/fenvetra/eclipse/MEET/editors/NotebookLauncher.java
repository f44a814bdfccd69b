/*
 * Opens a notebook file through FrontEndLink, first trying to tie it to a workspace project. The
 * path is matched to a workspace file by location, then by URI. If neither match succeeds, a
 * project named after the file's base name is used when it exists, otherwise null.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

public class NotebookLauncher implements IEditorLauncher
{

    public void open(IPath file)
    {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        // getFileForLocation gives null for paths it cannot map, hence the URI fallback, which
        // takes the first match when several files share that location.
        IFile projFile = root.getFileForLocation(file);
        if (projFile == null)
        {
            // trying to get projfile by uri.
            URI uri = file.toFile().toURI();
            IFile[] files = root.findFilesForLocationURI(uri);
            if (files != null && files.length > 0) {
                projFile = files[0];
            }
            
        }

        String path = file.toOSString();
        if (projFile != null) {
            // open within a project
            FrontEndLink.openNotebook(projFile.getProject(), path);
        } else {
            // open outside project; primarily library docs
            IProject project = null;
            String entryName = file.segment(file.segmentCount()-1);
            // Example: MyLib.nb splits to MyLib, which is looked up as a project name; a name that
            // is exactly .nb splits to an empty array, so no lookup happens.
            String[] splits = entryName.split("\\.nb");
            if (splits.length > 0)
            {
                String projectName = splits[0]; // if entry NotebookLibrary[].nb
                project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                if (!project.exists())
                {
                    project = null;
                }
            }
            FrontEndLink.openNotebook(project, path);
        }
    }

}
