/*
 * Builds a new project and, when asked on its main page, puts a starter code file, a notebook file
 * or both, named after the project, into the project root. shouldCreateProjectContents copies the
 * two checkbox choices from the main page into fields. createProjectContents then reads those
 * fields, so it creates nothing unless the former has been called first.
 */
package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.utilities.ResourceMessages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class BasicProjectWizard extends BaseProjectWizard {

	/**
	 * Kept so the content choices can be read back after createMainPage builds the page.
	 */
	BasicProjectMainPage mainPage;
	
	boolean createCode;
	boolean createNotebook;
		
	public BasicProjectWizard() {
		setDescription("Creates a basic project.");
	}

	/**
	 * Create the main project wizard page
	 */
	protected WizardNewProjectCreationPage createMainPage() {
		mainPage = new BasicProjectMainPage("basicNewProjectPage"); //$NON-NLS-1$
		mainPage.setTitle(ResourceMessages.getString("New Project")); //$NON-NLS-1$
		mainPage.setDescription(ResourceMessages.getString(" ")); //$NON-NLS-1$
		return mainPage;
	}

	/**
	 * Return true if a code file or a notebook file has to be created
	 */
	public boolean shouldCreateProjectContents() {
		createCode = mainPage.getCreateCodeContents();
		createNotebook = mainPage.getCreateNotebookContents();
		// Returns false only when neither box is ticked; for example, code on and notebook off
		// gives true.
		if (!createCode && !createNotebook)
			return false;
		else
			return true;
	}
	
	/**
	 * Create the code and notebook files selected on the main page.
	 */
	public void createProjectContents(
		IProgressMonitor monitor) 
		throws CoreException {
		
		IProject project = getProject();
		String projectName = project.getName();

		monitor.beginTask("Creating " + projectName, 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource projectRoot = root.findMember(new Path(projectName));
		// The files are created inside this resource, so it must exist and be a container;
		// otherwise the failure goes to throwCoreException.
		if (!projectRoot.exists() || !(projectRoot instanceof IContainer)) {
			throwCoreException("Container \"" + projectName + "\" does not exist.");
		}
		IContainer container = (IContainer) projectRoot;
		
		WizardUtilities utils = new WizardUtilities(monitor);
		
		// Create a code file
		if (createCode){
			// For a project named Demo this makes Demo.m in the project root, and the notebook
			// step below makes Demo.nb.
			utils.createFile(container, projectName + ".m",
					utils.getBasicCodeStream(projectName));
		}
		
		if (createNotebook){
			utils.createFile(container, projectName + ".nb", 
					utils.getBasicNotebookStream(projectName));
		}
		
		monitor.worked(1);
		
	}
}
