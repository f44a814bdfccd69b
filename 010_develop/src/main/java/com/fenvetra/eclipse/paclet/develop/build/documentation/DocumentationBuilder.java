package com.fenvetra.eclipse.paclet.develop.build.documentation;

import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.buildtools.BuildFileTools;
import com.fenvetra.eclipse.paclet.develop.buildtools.MRuntimeSelector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Starts the documentation build of a project: writes docbuild.properties with the choices of
 * the paclet tools view and launches the build file through Ant. The build file must exist
 * (BuildFileTools.checkBuildFileExists).
 */
public class DocumentationBuilder {

	public static void build(IProject proj) {
		build(proj, new AntLaunchListener());
	}

	public static void build(IProject proj, AntLaunchListener listener) {
		// Written before the launch, so Ant reads the current choices of the view.
		writeBuildProperties(proj);
		BuildFileTools tools = new BuildFileTools();
		// Passes the build file's project-relative path without checking that it exists.
		AntLaunchDocumentationBuilder.build(proj, listener, tools.getBuildFile(proj).getProjectRelativePath().toString());
	}

	/**
	 * mathExe is written for the Project and Workbench engines only, createHTML and toolsDir as
	 * far as they are known; the choices of the view count only while it is open.
	 */
	static void writeBuildProperties(IProject proj) {
		PacletDevelopPlugin plugin = PacletDevelopPlugin.getDefault();
		Properties props = new Properties();
		MRuntimeSelector selector = plugin.getMRuntimeSelector();
		// With the view closed, the selector is null and no mathExe is written, so the build
		// file's default applies.
		String kernel = (selector == null) ? null : selector.getKernelExecutable(proj);
		// An empty executable is treated like none.
		if (kernel != null && kernel.length() > 0) {
			props.setProperty("mathExe", kernel);
		}
		// Capitalized because the value goes verbatim into the engine code as "HTML" ->
		// ${createHTML}.
		props.setProperty("createHTML", (plugin.isPacletBuildView() && plugin.getBuildCreateHTML()) ? "True" : "False");
		try {
			String tools = plugin.getDocumentationToolsLocation();
			if (tools != null) {
				props.setProperty("toolsDir", tools);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Properties.store escapes backslashes and colons, so Ant, which loads the file the
			// same way, reads Windows paths back unchanged.
			props.store(out, "Written by the paclet tools for the documentation build");
			IFile file = proj.getFile(BuildFileTools.BUILD_PROPERTIES);
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			// create fails on an existing file, so an existing file has its contents replaced
			// instead.
			if (file.exists()) {
				file.setContents(in, true, false, null);
			} else {
				file.create(in, true, null);
			}
		} catch (IOException e) {
			PacletDevelopPlugin.log(IStatus.ERROR, "Cannot write " + BuildFileTools.BUILD_PROPERTIES, e);
		} catch (CoreException e) {
			PacletDevelopPlugin.log(IStatus.ERROR, "Cannot write " + BuildFileTools.BUILD_PROPERTIES, e);
		}
	}
}
