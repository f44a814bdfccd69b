package com.fenvetra.eclipse.MEET.wizards.exts;

import org.eclipse.core.resources.IProject;

/**
 * Gives the paclet full name for a project. A null result means the project has no paclet.
 */
public interface IPacletContributor {
	
	/**
	 * Ask the contributor to return the full name of the paclet, given
	 * the IProject
	 * @param proj The current project
	 * @return null, in the case where there is no paclet, or a String
	 * representing the full name of the paclet
	 */
	public String getPacletFullName(IProject proj);
}
