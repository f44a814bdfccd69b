/*
 * Three-page wizard that picks a server folder, then a workspace folder, then shows a summary, and
 * on finish records the mapping between them. The pages write their choices into this wizard
 * through setServerFolder and setProjectPath, which can refresh the summary page, and read them
 * back through the getters. performFinish creates the project and any missing nested folders on
 * the chosen path before writing the mapping settings. Finish is enabled only once a server folder
 * is held and the summary page is showing.
 */
package com.fenvetra.eclipse.monline.ui.mappingwizard;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.wizards.BasicProjectWizard;
import com.fenvetra.eclipse.monline.filemodel.Folder;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard that sets up a mapping between a Wolfram Cloud folder and a project folder
 */
public class MappingWizard extends Wizard {
	ServerFolderWizardPage fServerFolderPage;
	ProjectFolderWizardPage fProjectFolderPage;
	MappingSummary fMappingSummaryPage;
	
	Folder fServerFolder = null;
	/**
	 * Full workspace path whose first segment names the project, e.g. /proj/src; seeded from the
	 * resource given at construction.
	 */
	IPath fProjectFolder = null;
	IProject fProject;
	ISelection fSelection;
	
	public MappingWizard(IProject proj, IResource resource,  ISelection selection) {
		fSelection = selection;
		fProject = proj;
		if (resource != null) {
			fProjectFolder = resource.getFullPath();
		}
	}

	@Override
	public void addPages() {
		// Pages appear in the order added. The setters below call the summary page, so they depend
		// on addPages having run.
		fServerFolderPage  = new ServerFolderWizardPage(this, fSelection);
		addPage(fServerFolderPage);
		fProjectFolderPage = new ProjectFolderWizardPage(this, fProjectFolder);
		addPage(fProjectFolderPage);
		fMappingSummaryPage = new MappingSummary(this);
		addPage(fMappingSummaryPage);
		
	}
	
	
	public void setServerFolder(Folder folder, boolean updateUI) {
		fServerFolder = folder;
		// The initial selection made while the first page is built passes false; true also
		// refreshes the summary text.
		if (updateUI) {
			this.getContainer();
			fMappingSummaryPage.updateText();
		}
	}
	
	public Folder getServerFolder() {
		return fServerFolder;
	}
	
	public String getServerFolderName() {
		if (fServerFolder == null) return null;
		return fServerFolder.getPath();
	}
	
	public void setProjectPath(IPath folder) {
		fProjectFolder = folder;
		this.getContainer().updateButtons();
		fMappingSummaryPage.updateText();
	}
	
	/**
	 * @return the path from the folder selection
	 */
	public IPath getProjectFolder() {
		return fProjectFolder;
	}
	
	public IPath getFolderInProject() {
		if (fProjectFolder != null) {
			// Drops the project segment, so /proj/src/data gives src/data, and /proj alone gives
			// an empty path.
			return fProjectFolder.removeFirstSegments(1);
		}
		return null;
	}
	
	@Override
	public boolean canFinish() {
		if (super.canFinish() && fServerFolder != null && fMappingSummaryPage.canFinish())
			{return true;}
		return false;
	}
	@Override
	public boolean performCancel() {
		return super.performCancel();
	}
	@Override
	public boolean performFinish() {
		String projectName = fProjectFolder.segment(0).toString();
		IPath folderInProject = getFolderInProject();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// A missing project is created, opened and given the Mathematica nature; a CoreException
		// is logged and the folder steps still run.
		if (!project.exists()) {
			try {
				project.create(new NullProgressMonitor());
				project.open(new NullProgressMonitor());
				BasicProjectWizard.makeMathematicaProject(project, "com.fenvetra.eclipse.MEET.SimpleMathematicaNature");
			}
			catch(CoreException ex) {
				MEETPlugin.log(ex);
			}
		}
		String[] nestedFolders = folderInProject.segments();

		// Create nested folders if needed
		IContainer currContainer = project;
		// Walks the relative path one segment at a time, creating each absent folder under the
		// previous one: for src/data it ensures proj/src, then proj/src/data. Failures are logged
		// and the loop continues.
		for(int i = 0; i < nestedFolders.length; i++) {
			String currFolderName = nestedFolders[i];
			IFolder currFolder = currContainer.getFolder(new Path(currFolderName));
			if (!currFolder.exists()) {
				try {
					currFolder.create(true, true, new NullProgressMonitor());
				}
				catch(CoreException ex) {
					MEETPlugin.log(ex);
				}
					
			}
			currContainer = currFolder;
		}
		
		// The stored project folder is the project-relative path, e.g. "src/data", not the full
		// workspace path.
		return MappingSetupUtilities.writeMappingSettings(projectName, fServerFolder, folderInProject.toString());

	}
	public IProject getProject() {
		return fProject;
		
	}

}
