/*
 * Builds PacletInstall and PacletUninstall expressions for the model's paclet and has them
 * evaluated in a notebook of the project through FrontEndLink.
 */
package com.fenvetra.eclipse.paclet.develop.create;

import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.utilities.PacletMessages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Installs the paclet archive made by PacletBuilder into the Wolfram Engine of the project, and
 * uninstalls the paclet again.
 */
public class PacletInstaller {

	PacletModel fModel;

	public PacletInstaller(PacletModel model) {
		fModel = model;
	}

	public void install() {
		IProject proj = fModel.getEnvironment().getProject();
		// The same build/<full name>.paclet location that PacletBuilder writes; without it the
		// user is told to create the paclet first, and nothing is evaluated.
		IFile archive = proj.getFile("build/" + fModel.getFullName() + ".paclet");
		if (!archive.exists()) {
			PacletMessages.errorDialog("Install Paclet", "There is no paclet " + archive.getFullPath() + ". Create the paclet first.");
			return;
		}
		String path = MathematicaDebug.toMathematicaInput(archive.getLocation().toOSString());
		FrontEndLink.evaluateInNotebook(proj, "PacletInstall[" + path + "]");
	}

	public void uninstall() {
		IProject proj = fModel.getEnvironment().getProject();
		// Uninstalling goes by the paclet's name alone, so it needs no archive.
		String name = MathematicaDebug.toMathematicaInput(fModel.getName());
		FrontEndLink.evaluateInNotebook(proj, "PacletUninstall[" + name + "]");
	}
}
