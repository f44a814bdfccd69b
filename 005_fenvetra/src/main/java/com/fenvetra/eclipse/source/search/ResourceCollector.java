/*
 * Gathers the files under a list of workspace resources that have one of a fixed set of source
 * extensions, and optionally notebook extensions. collectFrom tests plain files directly and walks
 * open projects and folders with ResourceVisitor, which applies the same isFileForPatterns test to
 * each file it meets. Both paths append to one shared result list. If a CoreException occurs while
 * walking, it is logged as a warning and the files gathered so far are returned.
 */
package com.fenvetra.eclipse.source.search;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class ResourceCollector
{
	static class ResourceVisitor implements IResourceVisitor
	{
		private final List returnValue;
		private final boolean fAddNBs;

		public ResourceVisitor(final List returnValue, boolean addNBs)
		{
			this.returnValue = returnValue;
			fAddNBs = addNBs;
		}

		public boolean visit(final IResource resource) throws CoreException
		{
			if (resource instanceof IFile && isFileForPatterns((IFile)resource,fAddNBs))
				returnValue.add(resource);
			// Returning true makes the walk descend into the members of every folder and project.
			return true;
		}
	}

	public static List collectFrom(final List resourceList, boolean addNBs)
	{
		final List returnValue = new ArrayList();
		final IResourceVisitor visitor = new ResourceVisitor(returnValue, addNBs);
		try {
			Iterator iter = resourceList.iterator();
			while( iter.hasNext() )
			{
				IResource res = (IResource) iter.next();
				if( res instanceof IFile && isFileForPatterns((IFile)res,addNBs) )
					returnValue.add(res);
				else if( res instanceof IProject )
				{
					IProject project = (IProject)res;
					// Closed projects are skipped and add nothing.
					if( project.isOpen() )
						project.accept(visitor);
				}
				else if( res instanceof IFolder )
					((IFolder)res).accept(visitor);
			}

			return returnValue;
		}
		catch (CoreException e)
		{
			MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
		}
		return returnValue;
	}

	static boolean isFileForPatterns(final IFile file, boolean addNBs)
	{
		String fileExtension = file.getFileExtension();
		if (fileExtension != null)
		{
			// A prefix test, so any extension starting with nb, such as nb or nbp, is accepted.
			if (addNBs && (fileExtension.startsWith("nb") || fileExtension.startsWith("nbp")) )
				return true;
			// These are exact tests: only the listed source extensions are collected. A file
			// without an extension never is.
			return (fileExtension.equals("m") || fileExtension.equals("wl") ||
				fileExtension.equals("mt") || fileExtension.equals("mt0") ||
				fileExtension.equals("wlt") );
		}
		return false;
	}
}
