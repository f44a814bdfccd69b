package com.fenvetra.eclipse.paclet.develop.extensions;

import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelUtilities;
import com.fenvetra.mexpr.MNormal;

/**
 * Makes the extensions of a paclet model from the lists of its Extensions setting. The kinds with
 * a class of their own are Documentation and Application; any other name gives a
 * GeneralExtension.
 */
public class PacletExtensionFactory {

	/**
	 * Each kind is found by comparing its getExtensionName with the name in the list, and the
	 * matching instance makes the new extension.
	 */
	PacletModel fModel;
	PacletExtension[] fExtensions;

	public PacletExtensionFactory(PacletModel model) {
		fModel = model;
		fExtensions = new PacletExtension[] {
			new DocumentationExtension(model),
			new ApplicationExtension(model)
		};
	}

	/**
	 * One empty extension of each kind that has a class of its own.
	 */
	public PacletExtension[] getExtensions() {
		return fExtensions;
	}

	/**
	 * Null if the list does not start with the extension name or holds a part that is not a
	 * valid argument.
	 */
	public PacletExtension createExtension(MNormal ext) {
		// An empty list has no part 1 to hold a name.
		if (ext.length() < 1) {
			return null;
		}
		String name = PacletModelUtilities.getStringOrSymbolName(ext.part(1));
		if (name == null) {
			return null;
		}
		PacletExtension pExt = null;
		// The loop has no break, so if two kinds shared a name the later one in fExtensions would
		// win.
		for (int i = 0; i < fExtensions.length; i++) {
			if (fExtensions[i].getExtensionName().equals(name)) {
				pExt = fExtensions[i].createExtension(fModel);
			}
		}
		// Any name that no kind matches gets a GeneralExtension, so it is kept rather than
		// dropped.
		if (pExt == null) {
			pExt = new GeneralExtension(fModel, name);
		}
		// setArguments is given the whole list, the name at part 1 included.
		if (!pExt.setArguments(ext)) {
			return null;
		}
		return pExt;
	}
}
