package com.fenvetra.eclipse.paclet.develop.utilities;

import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the contributions to the extension point
 * com.fenvetra.eclipse.paclet.develop.PacletContributions. The first contribution that answers
 * for a project is used.
 */
public class PacletContributions {

	/**
	 * Filled once, on first use; contributions added to the registry later are never read.
	 */
	static IPacletContribution[] fContributions = null;

	static synchronized IPacletContribution[] getContributions() {
		if (fContributions == null) {
			List list = new ArrayList();
			IConfigurationElement[] elements = Platform.getExtensionRegistry()
					.getConfigurationElementsFor("com.fenvetra.eclipse.paclet.develop.PacletContributions");
			for (int i = 0; i < elements.length; i++) {
				try {
					// A contribution that cannot be created is logged and left out; the others
					// still count.
					list.add(elements[i].createExecutableExtension("class"));
				} catch (CoreException e) {
					PacletDevelopPlugin.log(IStatus.ERROR, "Cannot create paclet contribution", e);
				}
			}
			// If a created class is not an IPacletContribution, toArray throws ArrayStoreException
			// here.
			fContributions = (IPacletContribution[]) list.toArray(new IPacletContribution[list.size()]);
		}
		return fContributions;
	}

	/**
	 * The paclet folder a contribution names for the project, or null.
	 */
	public static String getPacletLocationOverride(IProject project) {
		IPacletContribution[] contributions = getContributions();
		// Asked in registry order. The first non-null location wins and the rest are not asked.
		for (int i = 0; i < contributions.length; i++) {
			String location = contributions[i].getPacletLocationOverride(project);
			if (location != null) {
				return location;
			}
		}
		return null;
	}

	/**
	 * True if a contribution takes the project's paclet for a function paclet.
	 */
	public static boolean getFunctionPaclet(IProject project) {
		IPacletContribution[] contributions = getContributions();
		for (int i = 0; i < contributions.length; i++) {
			// One true answer is enough; later contributions are not asked.
			if (contributions[i].isFunctionPaclet(project)) {
				return true;
			}
		}
		return false;
	}
}
