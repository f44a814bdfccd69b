package com.fenvetra.eclipse.MEET.resources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Contributed through the extension point com.fenvetra.eclipse.MEET.ResourceLocator: finds the
 * resources of one kind (the "resource" attribute of the contribution) in a project.
 */
public interface IResourceLocator {

	/**
	 * @return the resources found, or null when this locator has nothing for the project
	 */
	public IResource[] getResources(IProject project);
}
