package com.fenvetra.eclipse.paclet.develop.wizards.export;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;

/**
 * The built documentation of a project: the folder build/&lt;paclet name&gt;/Documentation (null
 * while it does not exist) and the folder name the documentation is exported below, the paclet
 * name.
 */
public class DocsBuildHolder {

	IProject fProject;
	IContainer fContainer;
	String fDocumentationRoot;

	/**
	 * container is null while the documentation is not built. documentationRoot is the paclet
	 * name.
	 */
	public DocsBuildHolder(IProject project, IContainer container, String documentationRoot) {
		fProject = project;
		fContainer = container;
		fDocumentationRoot = documentationRoot;
	}

	public IProject getProject() {
		return fProject;
	}

	/**
	 * When this is null, the label says not built and the file list is empty.
	 */
	public IContainer getContainer() {
		return fContainer;
	}

	public String getDocumentationRoot() {
		return fDocumentationRoot;
	}
}
