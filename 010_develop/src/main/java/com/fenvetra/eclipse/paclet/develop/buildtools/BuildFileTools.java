package com.fenvetra.eclipse.paclet.develop.buildtools;

import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelManager;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;

/**
 * The Ant build file of a project's documentation, docbuild.xml at the project's top. It is
 * written when it is missing, from the paclet's name and documentation folder; after that it is
 * the user's. It reads docbuild.properties, which each build writes (see DocumentationBuilder),
 * so the engine, the HTML choice and the documentation tools location set there win over the
 * file's own defaults.
 */
public class BuildFileTools {

	public static final String BUILD_FILE = "docbuild.xml";
	public static final String BUILD_PROPERTIES = "docbuild.properties";

	static final String fTitle = "Documentation Build";

	public IFile getBuildFile(IProject proj) {
		return proj.getFile(BUILD_FILE);
	}

	/**
	 * True if the build file exists or has been written now.
	 */
	public boolean checkBuildFileExists(IProject proj) {
		IFile file = getBuildFile(proj);
		// An existing build file is never overwritten; it belongs to the user.
		if (file.exists()) {
			return true;
		}
		PacletModel model = PacletModelManager.getInstance().getPacletModel(proj, true, "Cannot write the build file of ");
		if (model == null) {
			return false;
		}
		try {
			String contents = getBuildFileContents(model);
			// Encoded as UTF-8 to match the XML declaration written first.
			file.create(new ByteArrayInputStream(contents.getBytes("UTF-8")), true, null);
			return true;
		} catch (Exception e) {
			PacletDevelopPlugin.log(IStatus.ERROR, "Cannot write the build file " + file.getFullPath(), e);
			GeneralUtilities.errorDialog(fTitle, "The build file " + file.getFullPath() + " cannot be written.");
			return false;
		}
	}

	String getBuildFileContents(PacletModel model) {
		String name = model.getName();
		DocumentationModel docModel = model.getDocumentationModel();
		String inputDir = docModel.getRootFolder().getProjectRelativePath().toString();
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buff.append("<!-- Builds the documentation of the paclet " + name + " into build/" + name + ".\n");
		buff.append("     " + BUILD_PROPERTIES + ", written for each build, may set mathExe, createHTML and toolsDir. -->\n");
		buff.append("<project name=\"" + name + " documentation\" default=\"build\" basedir=\".\">\n");
		// Ant properties cannot be changed once set, so the properties file, loaded before the
		// defaults below, overrides them.
		buff.append("\t<property file=\"" + BUILD_PROPERTIES + "\"/>\n");
		buff.append("\t<property name=\"mathExe\" value=\"math\"/>\n");
		buff.append("\t<property name=\"createHTML\" value=\"False\"/>\n");
		buff.append("\t<property name=\"toolsDir\" value=\"\"/>\n");
		// Relative to the project, e.g. a root folder at "docs" gives "${basedir}/docs".
		buff.append("\t<property name=\"inputDir\" value=\"${basedir}/" + inputDir + "\"/>\n");
		buff.append("\t<property name=\"outputDir\" value=\"${basedir}/build/" + name + "\"/>\n");
		buff.append("\t<target name=\"build\">\n");
		buff.append("\t\t<mkdir dir=\"${outputDir}/Documentation\"/>\n");
		buff.append("\t\t<copy file=\"${basedir}/PacletInfo.m\" todir=\"${outputDir}\"/>\n");
		// failonerror makes a failing engine run fail the Ant build.
		buff.append("\t\t<exec executable=\"${mathExe}\" failonerror=\"true\">\n");
		buff.append("\t\t\t<arg value=\"-noprompt\"/>\n");
		buff.append("\t\t\t<arg value=\"-run\"/>\n");
		// The engine code sits in an XML attribute, so its quotes and -> are written as &quot; and
		// &gt;.
		buff.append("\t\t\t<arg value=\"PrependTo[$Path, &quot;${toolsDir}&quot;]; Needs[&quot;DocumentationTools`&quot;]; "
				+ "DocumentationTools`BuildDocumentation[&quot;${inputDir}&quot;, &quot;${outputDir}/Documentation&quot;, "
				+ "&quot;HTML&quot; -&gt; ${createHTML}]; Exit[]\"/>\n");
		buff.append("\t\t</exec>\n");
		buff.append("\t</target>\n");
		buff.append("</project>\n");
		return buff.toString();
	}
}
