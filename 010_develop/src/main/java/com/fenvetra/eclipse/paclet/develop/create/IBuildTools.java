package com.fenvetra.eclipse.paclet.develop.create;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Collects the resources that go into a paclet.
 */
public interface IBuildTools {

	/**
	 * Takes the resource, and all below it if it is a folder, into the folder destination of the
	 * paclet ("" for its top).
	 */
	public void collectPaths(IResource resource, IPath destination) throws CoreException;
}
