/*
 * Holds the command, text and file details for one kernel launch, plus the set of source files to
 * preload. finalizeLaunch decides from file and workspace properties whether files load by default
 * and whether the target is a notebook. setMathematicaSourceFilesToLoad then walks the project and
 * fills the file map using that default, so it should run after finalizeLaunch.
 * getInitialLoadFiles hands back the map's names only when no build command is set, and the
 * variable display limits are read from the preference store with fallbacks.
 */
package com.fenvetra.eclipse.MEET.launch;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.properties.MLaunchPageProperties;
import com.fenvetra.eclipse.MEET.properties.MSourcePropertyPage;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;

/* The launch command sent to the Mathematica kernel to launch the thread lets us customize the construction of the Mathematica expression to eval   */
public class MathematicaLaunchCommand {
	
	String fLaunchCommand;
	String fBuildCommand;
	String fLaunchText; 
	String fExtraEvaluationText; 
	boolean fIsNotebook;
	boolean fLaunchNeedsFile;
	String fRelativeFileName; // relative to the root of the project
	String fFullFileName;
	String fProjectName; // can be null
	boolean fLoadFileDefault;
	List fRemoteFiles; 
	/**
	 * Maps each IFile to its name relative to the base path that contains it; null until a scan
	 * runs.
	 */
	HashMap fSourceFileMap;		
	IPreferenceStore fPrefs; 
	
	public MathematicaLaunchCommand (String projName, String launchcommand_, String launchtext_, String buildCommand) {
		fLaunchCommand = launchcommand_;
		fLaunchText = launchtext_;
		fLoadFileDefault = false; // this gets overriden by finalizeLaunch()
		fBuildCommand = buildCommand; // note: this can be null
		fSourceFileMap = null; 
		fLaunchNeedsFile = false; 
		fPrefs = MEETPlugin.getDefault().getPreferenceStore();
		fExtraEvaluationText = null; 
		fIsNotebook = false; 
		fProjectName = projName;
		fRelativeFileName = null; 
		fFullFileName = null; 
		fRemoteFiles = null;
	}
	
	public MathematicaLaunchCommand (String projName, String launchcommand_, String launchtext_) {
		this(projName, launchcommand_, launchtext_, null); 
	}
	
	public MathematicaLaunchCommand(String projName) {
		this(projName, null, null, null); 
	}
	
	/**
	 * Null or empty file names return early, leaving the load default false and the notebook flag
	 * unchanged.
	 */
	public void finalizeLaunch(IWorkspace workspace, IPreferenceStore prefs, String projFileName, boolean inProject) {
		 if (projFileName == null) {
			 return;
		 }
		 if (projFileName.length() == 0) {
			 return;
		 }
		 IFile runFile = workspace.getRoot().getProject(fProjectName).getFile(projFileName);
		 // Set before the property lookup so that an unrecognized property value or a
		 // CoreException leaves the default as true.
		 fLoadFileDefault = true; 
		 try {
			 String loadProp = "auto"; 
			 // Outside a project no file property is read and the global preference decides.
			 if (inProject) {
				 loadProp = runFile.getPersistentProperty(MLaunchPageProperties.PRELOAD_FILES_PROP);
			 }
			 if (loadProp == null) {
				 loadProp = "auto"; // check for null in case the workspace properties somehow got mixed up and we still have no default for this 
			 }
			 if ("no".equals(loadProp)) {
				 fLoadFileDefault = false; 
			 }
			 else if ("yes".equals(loadProp)) {
					 fLoadFileDefault = true; 
			 }
			 else if ("auto".equals(loadProp)) {
					 fLoadFileDefault = prefs.getBoolean("com.fenvetra.eclipse.auto.run.load.files");
			 }
		 }
		 catch (CoreException e) {
			 MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		 }
		 // Runs even after a CoreException; for example "main.nb" marks a notebook and "main.m"
		 // does not.
		 fIsNotebook = projFileName.endsWith(".nb");
	 }
	
	public void setLaunchNeedsFile(boolean launchFile) {
		fLaunchNeedsFile = launchFile; 
	}
	
	public boolean getLaunchNeedsFile() {
		return fLaunchNeedsFile; 
	}
	
	public String getLaunchCommand() {
		return fLaunchCommand; 
	}
	
	public String getLaunchText() {
		return fLaunchText; 
	}
	
	public boolean getLoadFileDefault() {
		return fLoadFileDefault; 
	}
	
	public String getBuildCommand() {
		return fBuildCommand; 
	}
	
	public void setBuildCommand(String buildCommand) {
		fBuildCommand = buildCommand; 
	}
	
	public HashMap getSourceFileMap() {
		return fSourceFileMap; 
	}
	
	public void setSourceFileMap(HashMap sourceFiles) {
		fSourceFileMap = sourceFiles; 
	}
	
	/**
	 * Empty when no scan has run or when a build command is set; otherwise the relative names
	 * collected by the scan.
	 */
	public Collection getInitialLoadFiles() {
		if (fSourceFileMap == null) {
			return Collections.EMPTY_SET; 
		}
		if (fBuildCommand == null) {
			return getSourceFileMap().values();
		}
		else {
			return Collections.EMPTY_SET;
		}
	}
	
	/**
	 * Recurses into folders and keeps only .m and .wl files inside one of paths. A file property
	 * of "yes" always includes the file, "no" always excludes it, and anything else, unset
	 * included, follows loadFileDefault.
	 */
	protected void getMathematicaSourceFilesInResources(IResource[] resources, HashMap fileMap, boolean loadFileDefault, IResource[] paths) throws CoreException {
		for (int i = 0; i < resources.length; i++) {
			IResource resource = resources[i];
			if (resource instanceof IFile) {
				IFile file = (IFile)resource;
				String ext = file.getFileExtension();
				if (ext != null) {
					if ((ext.equals("m") || (ext.equals("wl"))) && ResourceTools.fileInBase(file, paths)) {
						IPath relPath = ResourceTools.fileInPath(file, paths);
						// Returning here also skips every remaining resource at this level, not
						// just this file.
						if (relPath == null) {
							return; // if we're not in a base then don't get the filenames 
						}
						String name = relPath.toString();
						String loadState = file.getPersistentProperty(MSourcePropertyPage.PRELOAD_THISFILE_PROP);
						if ("yes".equals(loadState)) {
							fileMap.put(file, name); 
						}
						else if (!("no".equals(loadState))) {
							if (loadFileDefault) {
								fileMap.put(file, name); 
							}
						}
					}	 			
				} 
			} else if (resource instanceof IFolder) {
				IFolder folder = (IFolder)resource; 
				getMathematicaSourceFilesInResources(folder.members(), fileMap, loadFileDefault, paths);
			}
		}
	}
	
	/* walk through the files in a project, find the .m and .wl files to preload and cache them for future running */
	public void setMathematicaSourceFilesToLoad(IProject project, IResource[] paths) {

		boolean loadFileDefault = getLoadFileDefault();
		HashMap fileMap = new HashMap();
		// A null project leaves any earlier map in place.
		if (project == null) {
			return;
		}		
		try {
			getMathematicaSourceFilesInResources(project.members(), fileMap, loadFileDefault, paths);
			
		} catch (CoreException e) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));					
		}
		// Stored even after a CoreException, so the map can hold only the files found before the
		// failure.
		setSourceFileMap(fileMap);
	}
	
	/**
	 * Returns def for text that is not an integer or is zero or negative: "abc" and "-3" give def,
	 * while "250" gives 250. An unset string preference reads as empty and so falls back too.
	 */
	int sizeValue(String value, int def) {
		int intValue;
		try {
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return def;
		}
		if (intValue <= 0) {
			return def;
		} else { 
			return intValue;
		}
	}
	
	/**
	 * Falls back to 10000; the depth and length limits below fall back to 20 and 50 the same way.
	 */
	public int getVariableSizeLimit() {
		String str = fPrefs.getString("com.fenvetra.debug.variablesizelimit");
		return sizeValue(str, 10000);
	}
	
	public int getVariableDepthLimit() {
		String str = fPrefs.getString("com.fenvetra.debug.variabledepthlimit");
		return sizeValue(str, 20);		
	}
	
	public int getVariableLengthLimit() {
		String str = fPrefs.getString("com.fenvetra.debug.variablelengthlimit");
		return sizeValue(str, 50);		
	}
	
	public boolean getEnableBreakpointsDuringGet() {
		return fPrefs.getBoolean("com.fenvetra.eclipse.enable.breakpoints.during.get");
	}
	
	public void setExtraEvaluationText(String txt) {
		fExtraEvaluationText = txt; 
	}
	
	public String getExtraEvaluationText() {
		return fExtraEvaluationText; 
	}
	
	public boolean isNotebook() {
		return fIsNotebook;
	}
	
	public void setIsNotebook(boolean value) {
		fIsNotebook = value; 
	}
	
	public String getProjectName() {
		return fProjectName; 
	}
	
	public void setFileName(String relative, String fullname) {
		fRelativeFileName = relative;
		fFullFileName = fullname; 
	}
	
	public String getRelativeFileName() {
		return fRelativeFileName; 
	}
	
	public String getFullFileName() {
		return fFullFileName; 
	}
	
	/**
	 * Used as a display name: the relative file name when set, otherwise a generic evaluating
	 * label.
	 */
	public String getLaunchName() {
		if (fRelativeFileName == null) {
			return "Evaluating..."; 
		}
		else {
			return fRelativeFileName; 
		}
	}
	
	public void setRemoteFiles(List files) {
		fRemoteFiles = files; 
	}
	
	public List getRemoteFiles() {
		return fRemoteFiles; 
	}


}
