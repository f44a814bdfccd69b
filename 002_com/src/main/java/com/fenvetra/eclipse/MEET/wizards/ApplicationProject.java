/*
 * Project wizard that adds the application details page after the base pages and creates an
 * application folder in the new project. shouldCreateProjectContents copies the page's name and
 * checkbox states into fields, and createProjectContents reads them, so the former must run first.
 * Contributors from the plugin may each add their own contents; the built-in package files follow
 * only when the create box is checked and every participating contributor agreed. A test notebook
 * named after the project goes in the project root when requested.
 */
package com.fenvetra.eclipse.MEET.wizards;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.properties.MathematicaResources;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.MEET.wizards.exts.IApplicationWizardContributor;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Defines the "Application Project" new project wizard.
 * This wizard includes ApplicationDetailsWizardPage.
 */

public class ApplicationProject extends BaseProjectWizard {

	ApplicationDetailsWizardPage appPage;
	String appName;
	/**
	 * Passed to contributors and to the package file stream; stays null unless addImportArray is
	 * called.
	 */
	String[] importArray;
	boolean fCreateApplication,fCreateNotebook;
	IApplicationWizardContributor[] fApplicationWizardContributers;

	public ApplicationProject() {
		super();
		setDescription("Creates an application project.");
		importArray = null;
	}
	
	public void addPages() {
		super.addPages();
		fApplicationWizardContributers = MEETPlugin.getDefault().
			getApplicationWizardParticipants();
        appPage = new ApplicationDetailsWizardPage(fApplicationWizardContributers);
        addPage(appPage);
	}

	public void addImportArray(String[] needs) {
		importArray = needs;
	}

	/**
	 * Creates the application folder and the selected project contents.
	 */

	public void createProjectContents(IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		String projectName = project.getName();
	
	    WizardUtilities utils = new WizardUtilities(monitor);
		monitor.beginTask("Creating " + appName, 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(projectName));
		// Makes sure the project path resolves to an existing container before folders are created
		// in it.
		if (!resource.exists() || !(resource instanceof IContainer)) {
			throwCoreException("Container \"" + projectName + "\" does not exist.");
		}
		IContainer container = (IContainer) resource;
		final IFolder appFolder = container.getFolder(new Path(appName));
		// Creating fails with a CoreException when a resource with the application name already
		// exists there.
		appFolder.create(false, true, monitor);
		
		boolean createApp = true;
		for (int i = 0; i < fApplicationWizardContributers.length; i++) {
			if (fApplicationWizardContributers[i].shouldCreateProjectContents()) {
				// The call comes before "&& createApp" so every participating contributor still
				// runs after one returns false; for returns true then false, createApp ends false.
				createApp = fApplicationWizardContributers[i].createProjectContents(monitor, 
					fCreateApplication, project, appFolder, appName,importArray,utils) 
					&& createApp;
			}
		}
		
		if (fCreateApplication && createApp) {
			createOldApplicationContents(project,appFolder,utils,monitor);
		}

		// Named after the project, not the application, and placed in the project root rather than
		// the application folder.
		if (fCreateNotebook) {
			utils.createFile(project, projectName + ".nb",
							utils.getBasicNotebookStream(projectName));
		}
		monitor.worked(1);
	}
	
	void createOldApplicationContents(IProject project, IFolder appFolder,
			WizardUtilities utils, IProgressMonitor monitor) throws CoreException {
		// For appName "Foo" this yields Foo/Kernel/init.m, Foo/Foo.m for context Foo`, and the run
		// command <<Foo`, which loads that package.
		final IFolder kernFolder = appFolder.getFolder(new Path("Kernel"));
		kernFolder.create(false, true, monitor);
		utils.createFile(kernFolder, "init.m", utils.getInitStream(appName));
		utils.createFile(appFolder, appName + ".m",
				utils.getPackageStream(appName + "`",importArray));
		MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();
		MathematicaResources mResources = manager.getMathematicaResources(project);
		mResources.setRunResources("<<" + appName + "`");
	}
	
	/** Returns true if some resource should be created. */
	public boolean shouldCreateProjectContents() {
		// Caches the page state in fields that createProjectContents and
		// createOldApplicationContents use later.
		appName = appPage.getApplicationName();
		fCreateApplication = appPage.getCreateApplication();
		fCreateNotebook = appPage.getCreateNotebook();
		// Any contributor wanting contents makes the answer true whatever the checkboxes say; the
		// loop stops at the first one, while createProjectContents asks every contributor again.
		for (int i = 0; i < fApplicationWizardContributers.length; i++) {
			if (fApplicationWizardContributers[i].shouldCreateProjectContents()) {	
			return true;
			}
		}
		if (!fCreateApplication && !fCreateNotebook) {
			return false;
		} else {
			return true;
		}
	}
	
	protected String getApplicationName() {
		return appPage.getApplicationName();
	}

}
