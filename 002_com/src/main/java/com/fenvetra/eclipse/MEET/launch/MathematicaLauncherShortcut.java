/*
 * Starts Wolfram Language console launches (configuration type
 * "com.fenvetra.eclipse.MEET.debug.consolelaunch") from a file, an editor, a selection of files
 * and projects, or a chunk of text. File, editor and selection inputs become a LaunchFileData
 * holding a name seed, a file path and a project name. launchFile then reuses a saved
 * configuration whose project and file attributes both match, or creates and saves one, and
 * launches it. A project is launched through a notebook written once into a metadata folder and
 * reused afterwards, while text launches get a fresh unsaved working copy each time.
 */
package com.fenvetra.eclipse.MEET.launch;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.frontend.NotebookTemplates;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

public class MathematicaLauncherShortcut implements ILaunchShortcut{

	/**
	 * Folder under the project-model metadata location that holds one generated launch notebook
	 * per project.
	 */
	public final static String PROJECT_NOTEBOOK_DIRECTORY = "ProjectNotebooks";
	public void launch(IFile file, String mode) {
		launchFile(new LaunchFileData(file), mode);
	}

	public void launch(ISelection selection, String mode) {
		if(selection instanceof IStructuredSelection) {
			IStructuredSelection structSel = (IStructuredSelection)selection;
			// Each element gets its own launch; elements that are neither IFile nor IProject are
			// skipped without a log entry.
			for(Iterator iter = structSel.iterator(); iter.hasNext();) {
				Object currElement = iter.next();
				if (currElement instanceof IFile) {
					launchFile(new LaunchFileData((IFile)currElement), mode);
				} else {
					try { 
						if (currElement instanceof IProject) {
							launchFile(new LaunchFileData((IProject)currElement), mode);
						}
					} catch (IOException e) {
						MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
					}
				}
			}
		} else {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.WARNING, "No usable input for launch"));
		}
	}
	
	/**
	 * Launches a Wolfram Language instance an executes a chunk of text. 
	 * @param text   the statements that will be evaluated in the launched kernel
	 * @param mode   the launch modes (Run or Debug)
	 */
	public void launchTextSelection(final String text,final String mode, final String projectName){
		
		// make sure that launch will go through ok.
        if (!DebugUIPlugin.preLaunchSave())
            return;

        // get the Launch Manager
        ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();

        // find a ConsoleLaunch type
        ILaunchConfigurationType type = lm
                .getLaunchConfigurationType("com.fenvetra.eclipse.MEET.debug.consolelaunch"); //$NON-NLS-1$

        // The working copy is launched directly without doSave, so each text launch gets a newly
        // generated unique name and never goes through the lookup that launchFile uses.
        try {
			ILaunchConfigurationWorkingCopy wc = type.newInstance(null, DebugPlugin
			        .getDefault().getLaunchManager()
			        .generateUniqueLaunchConfigurationNameFrom("Wolfram Language Launch"));
			// The statements travel in SELECTION_TEXT; no file attribute is set for this kind of
			// launch.
			wc.setAttribute("SELECTION_TEXT", text);
			wc.setAttribute("launch.config.project.name", projectName);			
			wc.launch(mode, null);
        } catch (CoreException e) {
        	MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.WARNING, e.getMessage(), e));
        }		
	}

	public void launch(IEditorPart editor, String mode) {
		if(editor.getEditorInput() instanceof IFileEditorInput) {
			IFileEditorInput fileInput = (IFileEditorInput)editor.getEditorInput();
			IFile file = fileInput.getFile();
			launchFile(new LaunchFileData(file), mode);
		} else {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.WARNING, "No usable input for launch"));
		}
	}
	
	class LaunchFileData {
		String fName;
		String fFileName;
		String fProjectName;
		
		LaunchFileData(IFile file) {
			fName = file.getName();
			fProjectName = file.getProject().getName();
			IPath path = file.getFullPath();
			// Drops the project segment, so "/Proj/src/a.m" is stored as "src/a.m", relative to
			// the project.
			path = path.removeFirstSegments(1);
			fFileName = path.toString();
		}

		LaunchFileData(IProject proj) throws IOException {
			
			File launchFile = getOrCreateNotebookFile(proj);
			// The "Project:" prefix only seeds the configuration name; the name generator makes the
			// characters a name may not hold into '_' and may append a suffix.
			fName = "Project:" + proj.getName();		
			fProjectName = proj.getName();
			// Project launches store an absolute path, while file launches store a
			// project-relative one, so the two kinds never match each other's configurations.
			fFileName = launchFile.getAbsolutePath();
		}

		String getName() {
			return fName;
		}

		String getFileName() {
			return fFileName;
		}

		String getProjectName() {
			return fProjectName;
		}
		
	}
	private void launchFile(LaunchFileData fileData, String mode) {
		// If the pre-launch save step returns false, nothing is launched or created.
		if (!DebugUIPlugin.preLaunchSave())
		      return;
		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = lm.getLaunchConfigurationType("com.fenvetra.eclipse.MEET.debug.consolelaunch"); //$NON-NLS-1$
        
		// Looking up first keeps repeated launches of the same file from piling up new
		// configurations.
		ILaunchConfiguration config = findLaunchConfiguration(fileData, type);
		if(config == null) {
			config = createConfiguration(fileData, lm, type);			
		}
		// createConfiguration yields null when saving fails, and in that case the launch is
		// dropped.
		if(config != null)
			DebugUITools.launch(config, mode);
	}
	private ILaunchConfiguration createConfiguration(LaunchFileData fileData, ILaunchManager lm, ILaunchConfigurationType configType) {
		ILaunchConfiguration config = null;
		ILaunchConfigurationWorkingCopy wc = null;
		try {
			// For a file named "a.m" the name seed is "a.m"; the launch manager turns it into a
			// valid configuration name.
			wc=configType.newInstance(null, lm.generateLaunchConfigurationName(fileData.getName())); //$NON-NLS-1$
			wc.setAttribute("launch.config.file.fullname", fileData.getFileName()); //$NON-NLS-1$	
			wc.setAttribute("launch.config.project.name", fileData.getProjectName());
			// Saving is what lets later launches find this configuration through
			// findLaunchConfiguration.
			config = wc.doSave();
		} catch (CoreException e) {
		}
		return config;		
	}
	
	private ILaunchConfiguration findLaunchConfiguration(LaunchFileData fileData,ILaunchConfigurationType configType) {
		// If listing the configurations throws, the list stays empty, null is returned and
		// launchFile creates a new configuration.
		List candidateConfigs=Collections.EMPTY_LIST;
		try {
			ILaunchConfiguration[] configs = DebugPlugin
					.getDefault()
					.getLaunchManager()
					.getLaunchConfigurations(configType);
			candidateConfigs = new ArrayList(configs.length);
			for (int i = 0; i < configs.length; i++) {
				ILaunchConfiguration config = configs[i];
				// A missing attribute reads as "", so configurations lacking either key never
				// match a LaunchFileData.
				if (
						(config.getAttribute("launch.config.project.name", "").equals(fileData.getProjectName()))
							&&
						(config.getAttribute("launch.config.file.fullname", "").equals(fileData.getFileName()))
					)
					candidateConfigs.add(config);
			}
		} catch (CoreException e) {
			MEETPlugin.log(e);
		}
		int candidateCount = candidateConfigs.size();
		// With several matches, the first in the launch manager's order is used, the same as with
		// exactly one.
		if (candidateCount == 1) {
			return (ILaunchConfiguration)candidateConfigs.get(0);
		} else if (candidateCount > 1) {
			return (ILaunchConfiguration)candidateConfigs.get(0);
		}
		return null;

	}
	/**
	 * Returns a notebook file which can be opened to launch a project. If it does not exist already, it
	 * will be created.
	 * @param proj the project to launch
	 * @return the File representing the launching notebook
	 * @throws IOException
	 */
	private File getOrCreateNotebookFile(IProject proj) throws IOException {
		File tempDir = new File(MathematicaProjectModelManager.getMetadataLocation(), PROJECT_NOTEBOOK_DIRECTORY);
		if(!tempDir.exists()) {
			tempDir.mkdir();
		}
		File launchFile = new File(tempDir, proj.getName()+".nb"); //$NON-NLS-1$
		// An existing notebook is returned as it is, so template changes only reach projects whose
		// notebook is not yet on disk.
		if (!launchFile.exists()) {
			FileWriter fileWriter = new FileWriter(launchFile);
			String notebookContent = NotebookTemplates.getProjectLaunch(proj);
			fileWriter.write(notebookContent);
			fileWriter.close();
			
		}
		return launchFile;
	}


}
