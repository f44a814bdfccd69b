/*
 * Turns an array of projects into one DocsBuildHolder per project whose paclet model can be read,
 * skipping the others without a warning. Each holder names the project, its build Documentation
 * folder or null when that folder does not exist, and the paclet name, and the list is kept for
 * getChildrenData.
 */
package com.fenvetra.eclipse.paclet.develop.wizards.export;

import com.fenvetra.eclipse.paclet.develop.create.DocsBuildChecker;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Gives, for an array of projects, the built documentation of each project that has a paclet.
 */
public class DocsContentProvider implements IStructuredContentProvider {

	List fChildren = new ArrayList();

	public Object[] getElements(Object inputElement) {
		// A new list each call, so getChildrenData matches only the latest input; input that is
		// not a project array gives an empty list.
		fChildren = new ArrayList();
		if (inputElement instanceof IProject[]) {
			IProject[] projs = (IProject[]) inputElement;
			for (int i = 0; i < projs.length; i++) {
				PacletModel model = PacletModelManager.getInstance().getPacletModel(projs[i], false);
				if (model == null) continue;
				IFolder folder = DocsBuildChecker.getBuildFolder(projs[i], model.getName()).getFolder("Documentation");
				fChildren.add(new DocsBuildHolder(projs[i], folder.exists() ? folder : null, model.getName()));
			}
		}
		return fChildren.toArray();
	}

	/**
	 * The elements given by the last call of getElements.
	 */
	public List getChildrenData() {
		return fChildren;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
