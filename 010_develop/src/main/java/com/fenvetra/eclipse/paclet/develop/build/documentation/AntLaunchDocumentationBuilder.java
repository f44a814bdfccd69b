/*
 * Finds or creates an Ant launch configuration named after the project plus a fixed suffix, points
 * it at the given build file and runs it. A single lazily created instance serves every build
 * call. getAntLaunchConfiguration reuses a working copy of a matching stored configuration or gets
 * a new one from createAntLaunchConfiguration, then sets the file location, JRE defaults, an
 * environment variable and a heap argument. A passed listener receives the configuration and is
 * registered before the launch, so it sees the launch added and terminated.
 */
package com.fenvetra.eclipse.paclet.develop.build.documentation;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ant.internal.ui.launchConfigurations.AntJRETab;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;

/**
 * Launches an Ant build file of a project through a per-project Ant launch
 * configuration.
 */
public class AntLaunchDocumentationBuilder {

	/**
	 * Used both to match existing configurations and to name new ones, e.g. project "Docs" gives
	 * "Docs Paclet Build".
	 */
	private static final String configNamePostFix = " Paclet Build";
	
	private static AntLaunchDocumentationBuilder instance = null;
	
	/** Used to create a launch configuration for an ant build */
	private final ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
	/** Eclipse type used for specifying an Ant launch */
	private final ILaunchConfigurationType antLaunchConfig = launchManager.getLaunchConfigurationType("org.eclipse.ant.AntLaunchConfigurationType"); 

	@SuppressWarnings("unused")
	boolean fBuildInProgressFlag = false;

	public static void build(IProject project, AntLaunchListener listener, String buildFile) {
		// Created on the first build call and reused afterwards.
		if (instance == null) {
			instance = new AntLaunchDocumentationBuilder();
		}
		instance.buildImpl(project, listener, buildFile);
	}
	
	private void buildImpl(IProject project, AntLaunchListener listener, String buildFile) {
		ILaunchConfiguration config = getAntLaunchConfiguration(project.getName(), buildFile);
		// Registered before launching so the listener's launchesAdded sees this launch.
		if (listener != null) {
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			listener.addLaunchConfiguration(config);
			manager.addLaunchListener(listener);
		}
		
		DebugUITools.launch(config, ILaunchManager.RUN_MODE);
	}
	
	
	private ILaunchConfigurationWorkingCopy getAntLaunchConfiguration(String projectName, String buildFileString) {
		IFile buildFile = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getFile(buildFileString);
		ILaunchConfigurationWorkingCopy configuration = null;

		try {
			ILaunchConfiguration antLaunches[] = launchManager.getLaunchConfigurations(antLaunchConfig);

			int antLaunchLength = antLaunches.length; 
			if (antLaunchLength > 0) {
				//Check that a documentation build launch configuration does not already exist
				for (int index = 0; index < antLaunchLength; index++) {
					// The loop does not stop at a match, so if several configurations share the
					// name the last one found is used.
					if (antLaunches[index].getName().equals(projectName + configNamePostFix)) {
						configuration = antLaunches[index].getWorkingCopy();
					}
				}
			}
			//If there is no existing launch configuration then create a new one
			if (configuration == null) {
				configuration = createAntLaunchConfiguration(projectName);
			}

			// Stored as a workspace_loc variable expression for the file's full workspace path,
			// e.g. "/Docs/build.xml".
			configuration.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", 
					VariablesPlugin.getDefault().getStringVariableManager().generateVariableExpression("workspace_loc", buildFile.getFullPath().toString()));
			AntJRETab jreTab = new AntJRETab();
			// A throwaway tab fills in the default JRE attributes and is disposed at once.
			jreTab.setDefaults(configuration);
			jreTab.dispose();
			
			//Set environment variables for the Ant launch configuration
			HashMap confMap = new HashMap(1);
			// The empty map is the default when no environment variables are set; any existing
			// entries are kept and this one is added.
			Map envMap = configuration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, confMap);
			envMap.put("XLIB_SKIP_ARGB_VISUALS", "1");
			configuration.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, envMap);
			
			String vmArgs = configuration.getAttribute("org.eclipse.jdt.launching.VM_ARGUMENTS", "");
			// Appends to whatever arguments are already set, so "" becomes " -Xmx512m".
			configuration.setAttribute("org.eclipse.jdt.launching.VM_ARGUMENTS", vmArgs + " -Xmx512m");
		} catch (CoreException e) {
			// The error is logged and the method still returns, giving null if the failure came
			// before a configuration was obtained.
			IStatus	errorStatus = new Status(IStatus.ERROR, DebugPlugin.getUniqueIdentifier(), 0, "", e);
			MEETPlugin.getDefault().getLog().log(errorStatus);
		}
		
		return configuration;
	}
	
	private ILaunchConfigurationWorkingCopy createAntLaunchConfiguration(String projectName) throws CoreException {
		String configName = launchManager.generateUniqueLaunchConfigurationNameFrom(projectName + configNamePostFix); 
		// A null container stores the configuration locally rather than in a workspace file.
		ILaunchConfigurationWorkingCopy configCopy = antLaunchConfig.newInstance(null, configName);
		// Renames to the exact project-plus-suffix name, so the name check in
		// getAntLaunchConfiguration matches it on later builds.
		configCopy.rename(projectName + configNamePostFix);
		return configCopy;	
	}
}
