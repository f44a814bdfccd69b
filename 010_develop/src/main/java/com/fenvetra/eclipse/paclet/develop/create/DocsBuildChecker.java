package com.fenvetra.eclipse.paclet.develop.create;

import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Checks the built documentation of a project against its sources. The documentation build
 * writes into build/&lt;paclet name&gt;: PacletInfo.m and, in Documentation, a built notebook
 * for each source notebook at the same path below the documentation folder. A missing build is a
 * serious error; pages that are missing or older than their sources are an error.
 */
public class DocsBuildChecker {

	IProject fProject;
	IContainer fContainer;
	boolean fContainerGiven;
	boolean fError = false;
	boolean fSeriousError = false;
	String fErrorMessage = null;
	StringBuffer fExtendedText = new StringBuffer();

	public DocsBuildChecker(IProject proj) {
		fProject = proj;
		fContainerGiven = false;
	}

	/**
	 * Checks the given folder of built documentation; null stands for one that does not exist.
	 */
	public DocsBuildChecker(IProject proj, IContainer container) {
		fProject = proj;
		fContainer = container;
		fContainerGiven = true;
	}

	/**
	 * The folder build/&lt;paclet name&gt; of the project.
	 */
	public static IFolder getBuildFolder(IProject proj, String pacletName) {
		return proj.getFolder("build").getFolder(pacletName);
	}

	public void runCheck() {
		PacletModel model = PacletModelManager.getInstance().getPacletModel(fProject, false);
		if (model == null) {
			setError(true, "The project " + fProject.getName() + " has no PacletInfo.m.", null);
			return;
		}
		// A given folder is used as it is, even null. Otherwise the built Documentation folder is
		// found under build/<paclet name>.
		IContainer built = fContainerGiven ? fContainer : getBuildFolder(fProject, model.getName()).getFolder("Documentation");
		if (built == null || !built.exists()) {
			setError(true, "The documentation of " + fProject.getName() + " has not been built.",
					"There is no folder build/" + model.getName() + "/Documentation in the project.");
			return;
		}
		DocumentationModel docModel = model.getDocumentationModel();
		IFolder sourceRoot = docModel.getDocumentationRootFolder();
		// Without a source Documentation folder there is nothing to compare, and no error is set.
		if (sourceRoot == null) {
			return;
		}
		List sources = docModel.getDocumentationSourceFiles();
		List missing = new ArrayList();
		List outOfDate = new ArrayList();
		for (int i = 0; i < sources.size(); i++) {
			IFile source = (IFile) sources.get(i);
			// Makes the source path relative to the source Documentation folder. For example,
			// /P/Documentation/English/Guides/Main.nb loses its two root segments and becomes
			// English/Guides/Main.nb. That page is then looked up in the built folder under the
			// same relative path.
			IPath path = source.getFullPath().removeFirstSegments(sourceRoot.getFullPath().segmentCount());
			IFile page = built.getFile(path);
			if (!page.exists()) {
				missing.add(path.toString());
			} else if (page.getLocalTimeStamp() < source.getLocalTimeStamp()) {
				outOfDate.add(path.toString());
			}
		}
		if (missing.size() + outOfDate.size() == 0) {
			return;
		}
		StringBuffer text = new StringBuffer();
		appendList(text, "Pages that have not been built:", missing);
		appendList(text, "Pages older than their sources:", outOfDate);
		setError(false, "The built documentation of " + fProject.getName() + " is not up to date.", text.toString());
	}

	public void runPacletInfoCheck() {
		PacletModel model = PacletModelManager.getInstance().getPacletModel(fProject, false);
		if (model == null) {
			return;
		}
		if (!getBuildFolder(fProject, model.getName()).getFile("PacletInfo.m").exists()) {
			setError(true, "The documentation build of " + fProject.getName() + " has no PacletInfo.m.",
					"There is no file build/" + model.getName() + "/PacletInfo.m in the project.");
		}
	}

	void appendList(StringBuffer text, String title, List paths) {
		// An empty list adds no title, so the text only names the kinds of problem that were
		// found.
		if (paths.size() == 0) return;
		if (text.length() > 0) text.append("\n\n");
		text.append(title);
		for (int i = 0; i < paths.size(); i++) {
			text.append("\n  " + paths.get(i));
		}
	}

	void setError(boolean serious, String message, String details) {
		fError = true;
		// Once any check has set a serious error, it stays serious, even when a later check sets a
		// lighter one.
		fSeriousError |= serious;
		// Only the first message is kept here. All messages go into the extended text, so runCheck
		// and runPacletInfoCheck can both report on one checker.
		if (fErrorMessage == null) {
			fErrorMessage = message;
		}
		if (fExtendedText.length() > 0) fExtendedText.append("\n\n");
		fExtendedText.append(message);
		if (details != null) fExtendedText.append("\n" + details);
	}

	public boolean isError() {
		return fError;
	}

	public boolean isSeriousError() {
		return fSeriousError;
	}

	/**
	 * The first problem found, or null.
	 */
	public String getErrorMessage() {
		return fErrorMessage;
	}

	/**
	 * Every problem found, with the pages concerned.
	 */
	public String getExtendedText() {
		return fExtendedText.toString();
	}
}
