/*
 * Combines one project's MathematicaResources with those of the projects it references, all
 * fetched from the manager, which caches one MathematicaResources per project. Each folder getter
 * returns the project's own folders first, then each referenced project's folders in the order
 * getReferencedProjects gave them. With no references, it hands back the project's own result
 * unchanged. The execution build command comes from the project alone.
 */
package com.fenvetra.eclipse.MEET.properties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * A public interface for the MathematicaResoucesManager that contains the
 * MathematicaResources of all the included and referred projects. This should
 * be used most of the time over use of MathematicaResources directly to
 * transparently support referenced projects.
 */
public class MathematicaResourcesGroup {

	/**
	 * MathematicaResources of the referenced projects only, filled once in the constructor, so
	 * references added later are not seen by this instance.
	 */
	List fMathematicaResourcesList;

	MathematicaResources fProjectResources;

	public MathematicaResourcesGroup(IProject proj,
			MathematicaResourcesManager manager) {
		fProjectResources = manager.getMathematicaResources(proj);
		fMathematicaResourcesList = new ArrayList();
		// If getReferencedProjects throws, the list stays empty and every getter falls back to the
		// project's own resources.
		try {
			IProject[] refProjs = proj.getReferencedProjects();
			for (int i = 0; i < refProjs.length; i++) {
				fMathematicaResourcesList.add(manager
						.getMathematicaResources(refProjs[i]));
			}
		} catch (CoreException e) {
			// Do nothing here.
		}
	}

	/**
	 * Appends the array's elements in order; duplicates are kept, so a folder reported by two
	 * projects appears twice.
	 */
	void addToList(List list, Object[] array) {
		for (int i = 0; i < array.length; i++) {
			list.add(array[i]);
		}
	}

	/**
	 * Returns an array of Mathematica source Resources.
	 */
	public IResource[] getMathematicaSourceFolders() {
		// With no referenced projects the concatenation is skipped. Example: a project with source
		// folders A and B that references one project with folder C yields [A, B, C].
		if (fMathematicaResourcesList.size() == 0) {
			return fProjectResources.getMathematicaSourceFolders();
		}
		List res = new ArrayList();
		addToList(res, fProjectResources.getMathematicaSourceFolders());
		for (int i = 0; i < fMathematicaResourcesList.size(); i++) {
			MathematicaResources mres = (MathematicaResources) fMathematicaResourcesList
					.get(i);
			addToList(res, mres.getMathematicaSourceFolders());
		}
		return (IResource[]) res.toArray(new IResource[res.size()]);
	}

	/**
	 * Returns an array of Java folder Resources.
	 */
	public IResource[] getJavaFolders() {
		if (fMathematicaResourcesList.size() == 0) {
			return fProjectResources.getJavaFolders();
		}
		List res = new ArrayList();
		addToList(res, fProjectResources.getJavaFolders());
		for (int i = 0; i < fMathematicaResourcesList.size(); i++) {
			MathematicaResources mres = (MathematicaResources) fMathematicaResourcesList
					.get(i);
			addToList(res, mres.getJavaFolders());
		}
		return (IResource[]) res.toArray(new IResource[res.size()]);
	}

	/**
	 * Returns an array of GUI folder Resources.
	 */
	public IResource[] getGUIFolders() {
		if (fMathematicaResourcesList.size() == 0) {
			return fProjectResources.getGUIFolders();
		}
		List res = new ArrayList();
		addToList(res, fProjectResources.getGUIFolders());
		for (int i = 0; i < fMathematicaResourcesList.size(); i++) {
			MathematicaResources mres = (MathematicaResources) fMathematicaResourcesList
					.get(i);
			addToList(res, mres.getGUIFolders());
		}
		return (IResource[]) res.toArray(new IResource[res.size()]);
	}

	/**
	 * The name selects one resource type from each project's ResourcesGroup, such as PALETTES or
	 * STYLESHEETS below; projects with no data under that name add nothing.
	 */
	IResource[] getResourceFolders(String name) {
		if (fMathematicaResourcesList.size() == 0) {
			return fProjectResources.getResourceFolders(name);
		}
		List res = new ArrayList();
		addToList(res, fProjectResources.getResourceFolders(name));
		for (int i = 0; i < fMathematicaResourcesList.size(); i++) {
			MathematicaResources mres = (MathematicaResources) fMathematicaResourcesList
					.get(i);
			addToList(res, mres.getResourceFolders(name));
		}
		return (IResource[]) res.toArray(new IResource[res.size()]);
	}

	public IResource[] getPaletteFolders() {
		return getResourceFolders(MathematicaResources.PALETTES);
	}

	public IResource[] getStylesheetFolders() {
		return getResourceFolders(MathematicaResources.STYLESHEETS);
	}

	/**
	 * Returns the execution build string.
	 */
	public String getExecutionBuildCommand() {
		return fProjectResources.getExecutionBuildCommand();
	}
}
