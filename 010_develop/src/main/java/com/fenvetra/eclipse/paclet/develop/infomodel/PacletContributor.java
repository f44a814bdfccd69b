package com.fenvetra.eclipse.paclet.develop.infomodel;

import com.fenvetra.eclipse.MEET.wizards.exts.IPacletContributor;

import org.eclipse.core.resources.IProject;

/**
 * Tells the core the full name, Name-Version, of a project's paclet.
 */
public class PacletContributor implements IPacletContributor {

	public String getPacletFullName(IProject proj) {
		// Called with false: no dialog. A project without a readable PacletInfo.m gives null.
		PacletModel model = PacletModelManager.getInstance().getPacletModel(proj, false);
		if (model == null) {
			return null;
		}
		return model.getFullName();
	}
}
