package com.fenvetra.eclipse.MEET.wizards.export;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesGroup;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.MEET.wizards.exts.IPacletContributor;
import com.fenvetra.eclipse.MEET.wizards.exts.ProjectExportHolder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.model.WorkbenchContentProvider;

/** 
 * Content provider for the export wizard that lists the exportable
 * resources of a project.
 */
public class ProjectContents extends WorkbenchContentProvider {

	IChecked fDocsChecker;
	IPacletContributor fPacletContributor;
	
	public ProjectContents(IChecked docsChecker) {
		fDocsChecker = docsChecker;   
		// The contributor may be null, in which case every holder gets a null full name.
		fPacletContributor = MEETPlugin.getDefault().getPacletContributer();
	}
 
	/** 
	 * Returns an aggregated list of resources from a <code>IProject</code> or 
	 * the elements of a given <code>ArrayList</code>. 
	 * 
	 *  @return the children of the given element
	 */
	public Object[] getChildren(Object o) {
		// A project expands into the packages found in its Mathematica source folders. An
		// ArrayList simply expands into its own elements.
		if (o instanceof IProject) {
			IProject proj = (IProject)o;

		    MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();
		    MathematicaResourcesGroup mResources = manager.getMathematicaResourcesGroup(proj);
		    IResource[] paths = mResources.getMathematicaSourceFolders();
		    
			String fullName = null;
			if (fPacletContributor != null) {
				fullName = fPacletContributor.getPacletFullName(proj);
			}
				
			// Add the packages of every source folder
			ArrayList results = new ArrayList();
			for (int i = 0; i < paths.length; i++) {
				getContents(fullName, results, paths[i]);
			}
					
			return results.toArray();
		} else if (o instanceof ArrayList) {
			return ((ArrayList)o).toArray();
		}
		return new Object[0];
	}

	/** 
	 * Recursively get all resources of a <code>IResource</code>. 
	 * @param fullName 
	 * 
	 * @param contents list to put all children in 
	 * @param res root resource 
	 * @param globalRoot first part of the path to ``res``
	 */
	void getResourceContents(String fullName, List contents, IResource res, IResource globalRoot) {
		// globalRoot is the source folder, so each holder's destination is relative to it rather
		// than to the project.
		if (res instanceof IFile) {
			contents.add(new ProjectExportHolder(fullName, globalRoot, res));
		} else if (res instanceof IContainer) { 
			// Only export docs when requested
			if (! fDocsChecker.isChecked() &&
					res.getName().equals("Documentation")) {
				return;
			}
			
			// Recursively add files, adding empty directories too
			try {
				IResource[] mems = ((IContainer)res).members();
				// An empty container gets its own holder so that the empty directory is also
				// exported.
				if (mems.length != 0) {
					for (int i = 0; i < mems.length; i++) {
						getResourceContents(fullName, contents, mems[i], globalRoot);
					}
				} else {
					contents.add(new ProjectExportHolder(fullName, globalRoot, res));
				}
			} catch (CoreException e) {
				// nothing to be done
			}
		}
	}

	/**
	 * Traverses the source path if it is a folder. Only children that
	 * contain a Kernel/init.m are added.
	 * 
	 * @param fullName 
	 * @param contents A list to add resources to 
	 * @param path Source path.
	 */
	void getContents(String fullName, List contents, IResource path) {
		if (! (path instanceof IContainer)) {
			return;
		}

		try {
		    IContainer cont = (IContainer)path;
		    IResource[] mems = cont.members();
			for (int i = 0; i < mems.length; i++) {
			    // Only top-level members containing Kernel/init.m are exported. Loose files and
			    // other folders in the source folder are ignored.
			    if (hasNestedKernelDir(mems[i])) {
			        getResourceContents(fullName, contents, mems[i], path);
			    }
			}
		} catch (CoreException e) {
			// nothing to be done
		}
	}
	
	/** 
	 * Looks for a directory named "Kernel" containing "init.m" 
	 * 
	 * @return True, if a directory named "Kernel" contains "init.m", false otherwise
	 */	
	boolean hasNestedKernelDir(IResource test) {
	    if (! (test instanceof IContainer)) {
	        return false;
	    }
	    IContainer cont = (IContainer)test;
	    IResource kerDir = cont.findMember("Kernel");
		// The Kernel member must be a container; a file named Kernel does not count.
		if (! (kerDir instanceof IContainer)) {
		    return false; // may not exist (but must for an init.m to be found)
		}
		IResource initM = ((IContainer)kerDir).findMember("init.m");
		return (initM instanceof IFile);
	}
}
