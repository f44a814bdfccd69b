package com.fenvetra.eclipse.paclet.develop.utilities;

import org.eclipse.core.resources.IProject;

/**
 * Implemented by contributions to the PacletContributions extension point, which tell the
 * paclet tools about projects they know.
 */
public interface IPacletContribution {

	/**
	 * @return the folder of the project that holds the paclet, in place of the paclet's own
	 * setting; null to leave it alone
	 */
	public String getPacletLocationOverride(IProject project);

	/**
	 * @return true if the project's paclet is a function paclet
	 */
	public boolean isFunctionPaclet(IProject project);
}
