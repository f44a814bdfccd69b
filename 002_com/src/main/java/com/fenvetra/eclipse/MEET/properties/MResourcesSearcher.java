package com.fenvetra.eclipse.MEET.properties;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Resolves file names against the Mathematica source folders
 * of a project and, optionally, of its referenced projects.
 */ 
public class MResourcesSearcher {
    IProject fProject;
    boolean fUseReferences;
    List fSourceRoots;

    public MResourcesSearcher( MathematicaResourcesManager manager, IProject proj, boolean useReferences ) {
        fProject = proj;
        fUseReferences = useReferences;
        fillSourceRoots( manager );
    }

    /**
      * Collects the source folders of the project, and of its
      * referenced projects if requested, by way of the
      * project's Mathematica resources.
      */
    void fillSourceRoots( MathematicaResourcesManager manager ) {
        // Roots are kept in search order: the project's own folders first, then each referenced
        // project's folders in the order returned. On a name clash the project's own file wins.
        fSourceRoots = new ArrayList();
        fillSourceRoots( manager, fProject );
        if (fUseReferences) {
            try {
                IProject [] projRefs = fProject.getReferencedProjects();
                for (int i = 0; i < projRefs.length; i++) 
                    fillSourceRoots( manager, projRefs[i]);
            } catch ( CoreException e ) {
                // A failure listing references is logged, and the search keeps the project's own
                // roots.
                MEETPlugin.log( IStatus.ERROR, e.getMessage(), e );
            }
        }
    }

    void fillSourceRoots( MathematicaResourcesManager manager, IProject proj ) {
        MathematicaResources mRes = manager.getMathematicaResources( proj );
        IResource [] srcFolders = mRes.getMathematicaSourceFolders();
        for (int i = 0; i < srcFolders.length; i++ ) {
            // Only containers can be searched with findMember; any other entry is logged and
            // dropped.
            if (srcFolders[i] instanceof IContainer) 
                fSourceRoots.add( srcFolders[i] );
            else
                MEETPlugin.log( IStatus.ERROR, "Illegal source folder: " + srcFolders[i], null );
        }
    }

    /**
      * Returns the first existing file with this name under the
      * source roots, or null if there is none.
      */
    public IFile toWorkspaceFile( String name ) {
        for (int i = 0; i < fSourceRoots.size(); i++ ) {
            IContainer srcRoot = (IContainer) fSourceRoots.get( i );
            IResource ifile = srcRoot.findMember( name );
            // A member that does not exist or is not a file is skipped, and the next root is
            // tried.
            if (ifile != null && ifile.exists() && ifile instanceof IFile)
                return (IFile) ifile;
        }
        return null;
    }

    public String toWorkspaceFilename( String name ) {
        IFile ifile = toWorkspaceFile( name );
        // Null when no root holds the file.
        if (ifile == null) return null;
        return ifile.getFullPath().toString();
    }
}
