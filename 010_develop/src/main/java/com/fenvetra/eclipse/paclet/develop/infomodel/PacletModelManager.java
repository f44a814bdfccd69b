package com.fenvetra.eclipse.paclet.develop.infomodel;

import com.fenvetra.eclipse.paclet.develop.utilities.PacletMessages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Hands out the paclet model of a project, read from the PacletInfo.m at the project's top. A
 * model is kept until its file changes on disk, so repeated requests share one model.
 */
public class PacletModelManager {

	/**
	 * Made on first use in getInstance, under the class lock.
	 */
	static PacletModelManager fInstance = null;

	static final String fErrorTitle = "Paclet Error";

	/** project -> ModelEntry */
	Map fModels = new HashMap();

	public static synchronized PacletModelManager getInstance() {
		if (fInstance == null) {
			fInstance = new PacletModelManager();
		}
		return fInstance;
	}

	public PacletModel getPacletModel(IProject proj, boolean issueWarning) {
		// With the empty message, a warning starts with the project name.
		return getPacletModel(proj, issueWarning, "");
	}

	/**
	 * Returns null when the project has no PacletInfo.m or it cannot be read; with issueWarning
	 * the user is told so, the message starting with the given text.
	 */
	public synchronized PacletModel getPacletModel(IProject proj, boolean issueWarning, String message) {
		// Only the file at the project's top is read, never one in a subfolder.
		IFile file = proj.getFile("PacletInfo.m");
		if (!file.exists()) {
			// A deleted file also drops the kept model.
			fModels.remove(proj);
			if (issueWarning) {
				PacletMessages.errorDialog(fErrorTitle, message + proj.getName() + ": the project has no PacletInfo.m.");
			}
			return null;
		}
		ModelEntry entry = (ModelEntry) fModels.get(proj);
		// The stamps are compared for equality, so any change to the stamp reads the file again.
		if (entry != null && entry.fStamp == file.getModificationStamp()) {
			return entry.fModel;
		}
		try {
			PacletModel model = new PacletModel(file);
			fModels.put(proj, new ModelEntry(model, file.getModificationStamp()));
			return model;
		} catch (PacletModelException e) {
			// A file that cannot be read leaves no entry, so each later request tries again.
			fModels.remove(proj);
			if (issueWarning) {
				PacletMessages.errorDialog(fErrorTitle, message + proj.getName() + ": PacletInfo.m cannot be read.");
			}
			return null;
		}
	}

	static class ModelEntry {
		PacletModel fModel;
		long fStamp;

		ModelEntry(PacletModel model, long stamp) {
			fModel = model;
			fStamp = stamp;
		}
	}
}
