package com.fenvetra.eclipse.MEET.wizards.exts;

import org.eclipse.core.resources.IProject;

/**
 * Creates a contributor for each exported project. A null result means this factory contributes
 * nothing for that project.
 */
public interface IMResourcesContributorFactory {
	
	/**
	 * Allows a factory to create contributors and associate them with a particular
	 * project that will be exported.
	 * @param project the project to export
	 * @return the contributor, or null
	 */
	public IMResourcesContributor getContributor(IProject project);
}
