package com.fenvetra.eclipse.paclet.develop.buildtools;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.resources.IProject;

/**
 * Which Wolfram Engine a documentation build uses, as chosen in the paclet tools view: the one
 * set for the project, the one set for the Workbench, or the one the build file names.
 */
public class MRuntimeSelector {

	boolean fProject;
	boolean fWorkbench;
	boolean fDefault;

	public MRuntimeSelector(boolean project, boolean workbench, boolean defaultRuntime) {
		fProject = project;
		fWorkbench = workbench;
		fDefault = defaultRuntime;
	}

	/**
	 * The kernel executable to build with; null when the build file's own is used.
	 */
	public String getKernelExecutable(IProject proj) {
		// The project choice is checked first, so it wins when both it and the Workbench choice
		// are set. With neither set, null is returned.
		if (fProject) {
			return MEETPlugin.getDefault().getKernelLocation(proj);
		}
		if (fWorkbench) {
			return MEETPlugin.getDefault().getMathKernelExecutable();
		}
		return null;
	}
}
