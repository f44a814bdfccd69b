/*
 * Stores and reads the link between a server folder and a folder inside a workspace project,
 * through the project's MResourcesContributor. writeMappingSettings records the server path and
 * the project-relative folder and writes them into the project; getFileMapper builds a FileMapper
 * from the values read back.
 */
package com.fenvetra.eclipse.monline.ui.mappingwizard;

import com.fenvetra.eclipse.monline.filemodel.FileMapper;
import com.fenvetra.eclipse.monline.filemodel.Folder;
import com.fenvetra.eclipse.monline.projectproperties.MResourcesContributor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Utility methods for setting up project server mapping
 */
public class MappingSetupUtilities {

	/**
	 * Write the mapping into files in the project
	 * @param projectName
	 * @param serverFolder
	 * @param projectFolderName
	 * @return
	 */
	public static boolean writeMappingSettings(String projectName, Folder serverFolder, String projectFolderName) {
		
		// Looking up a project by name yields a handle whether or not the project exists.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		MResourcesContributor mContrib = MResourcesContributor.getMResourcesContributor(project);
		if (mContrib != null) {
			String serverFolderName = serverFolder.getPath();
			mContrib.setServerFolder(serverFolderName);
			mContrib.setProjectFolder(projectFolderName);
			// Both folder values are set before writeResources is called with the project.
			mContrib.writeResources(project);
			return true;
		}
		
		return true;
	}
	
	public static FileMapper getFileMapper(IProject proj) {
		MResourcesContributor mContrib = MResourcesContributor.getMResourcesContributor(proj);
		return new FileMapper(proj, mContrib.getServerFolder(), mContrib.getProjectFolder());
	}
}
