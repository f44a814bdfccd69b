package com.fenvetra.eclipse.monline.filemodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

/**
 * This visitor walks the remote hierarchy and creates a list of the
 * files to be copied from the server.
 * 
 */
public class FileCopyVisitor extends ElementVisitor {
	IContainer fFolder;
	List<FileCopyPair> fToCopy;
	List<IContainer> fToCreate;

	/**
	 * start is the local container matching the remote folder whose contents will be walked.
	 */
	public FileCopyVisitor(IContainer start) {
		fFolder = start;
		fToCopy = new ArrayList<FileCopyPair>();
		fToCreate = new ArrayList<IContainer>();
	}

	List<FileCopyPair> getCopyPairs() {
		return fToCopy;
	}

	List<IContainer> getToCreate() {
		return fToCreate;
	}

	public void iterateFolder(Folder group) {
		Element[] elems = group.getElements();
		// Iterate the remote folder's elements...
		for (int i = 0; i < elems.length; i++) {
			elems[i].accept(this);
		}
	}

	public boolean visitRoot(Root root) {
		// Returning false keeps the walk out of the root's children.
		return false;
	}

	public boolean visitFolder(Folder group) {

		// Step into the matching local folder, record it for creation
		// and collect the files inside it

		String name = group.getName();
		// The current local folder is saved so it can be restored once this subtree is done,
		// keeping siblings in the right parent.
		IContainer o_Folder = fFolder;
		if (o_Folder instanceof IProject) {
			IProject ofP = (IProject) o_Folder;
			fFolder = ofP.getFolder(name);
		} else if (o_Folder instanceof IFolder) {
			IFolder ofF = (IFolder) o_Folder;
			fFolder = ofF.getFolder(name);
		}
		// Every visited remote folder is recorded, even if the local one already exists; creation
		// skips existing ones.
		fToCreate.add(fFolder);

		iterateFolder(group); // Don't return true or else it calls this again.
		fFolder = o_Folder;
		return false;
	}

	public void visitFile(File file) {
		String name = file.getName();
		IFile lFile = null;
		if (fFolder instanceof IProject) {
			IProject pf = (IProject) fFolder;
			lFile = pf.getFile(name);
		} else if (fFolder instanceof IFolder) {
			IFolder ff = (IFolder) fFolder;
			lFile = ff.getFile(name);
		}
		// Files are dropped when the current container is neither a project nor a folder.
		if (lFile != null) {
			FileCopyPair pair = new FileCopyPair(file, lFile);
			fToCopy.add(pair);
		}
	}
}
