/*
 * Walks a local workspace tree alongside a remote Folder model and records what must be mirrored.
 * Each local folder adds its same-named remote Folder to the create list, in parent-before-child
 * order, and each local file adds a FileCopyPair of remote File and local file. Call iterateFolder
 * on a container, then read getToCreate and getCopyPairs; other resource kinds are ignored.
 */
package com.fenvetra.eclipse.monline.filemodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

public class LocalFileVisitor implements IResourceVisitor
{
	Folder fFolder;
	List<FileCopyPair> fToCopy;
	List<Folder> fToCreate;
	
	public LocalFileVisitor(Folder start)
	{
		fFolder = start;
		fToCopy = new ArrayList<FileCopyPair>();
		fToCreate = new ArrayList<Folder>();
	}
	
	List<FileCopyPair> getCopyPairs()
	{
		return fToCopy;
	}
	
	List<Folder> getToCreate()
	{
		return fToCreate;
	}
	
	/**
	 * Returning false stops the platform from descending on its own, so visitFolder recurses by
	 * hand and keeps fFolder matched to the current local folder.
	 */
	public boolean visit(IResource resource) throws CoreException 
	{
		if (resource instanceof IFolder)
		{
            visitFolder((IFolder)resource);
        }
        else if (resource instanceof IFile)
        {
            visitFile((IFile)resource);
        }
		return false;
	}

	public void iterateFolder(IContainer group) throws CoreException
	{
		IResource [] elems = group.members();
		for(int i = 0;i < elems.length;i++)
		{
			elems[i].accept(this);
		}
	}
	
	void visitFolder(IFolder group) throws CoreException
	{
		String name = group.getName();
		// fFolder is swapped to the child and then restored, so files inside land in the child
		// Folder and later siblings use the parent again.
		Folder o_Folder = fFolder;
		fFolder = o_Folder.getFolder(name);
		fToCreate.add(fFolder);
		iterateFolder(group);
		fFolder = o_Folder;
	}
	
	void visitFile(IFile lFile)
	{
		String name = lFile.getName();
		File rFile = fFolder.getFile(name);
		FileCopyPair pair = new FileCopyPair(rFile,lFile);
		fToCopy.add(pair);
	}
}
