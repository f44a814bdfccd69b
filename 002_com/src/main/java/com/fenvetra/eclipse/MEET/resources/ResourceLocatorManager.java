package com.fenvetra.eclipse.MEET.resources;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * Asks the locators contributed to com.fenvetra.eclipse.MEET.ResourceLocator for the resources
 * of a project. Each "locator" element names the kind of resource it finds in its "resource"
 * attribute and its IResourceLocator in "class".
 */
public class ResourceLocatorManager {

	/** resource kind -> List of IResourceLocator, read from the registry on first use */
	private Map fLocators = null;

	/**
	 * The locators for the kind are asked in registry order and the first non-null answer wins.
	 * Returns null when no locator knows the kind or none has an answer for the project.
	 */
	public IResource[] getResources(IProject project, String resourceKind) {
		// An unknown kind has no list; a kind in the map always has at least one locator.
		List locators = (List) getLocators().get(resourceKind);
		if (locators == null)
			return null;
		for (int i = 0; i < locators.size(); i++) {
			IResource[] res = ((IResourceLocator) locators.get(i)).getResources(project);
			if (res != null)
				return res;
		}
		return null;
	}

	/**
	 * A contribution that fails to load is logged and left out; the others are kept.
	 */
	private synchronized Map getLocators() {
		// Built once under the lock; contributions added to the registry later are not seen.
		if (fLocators != null)
			return fLocators;
		fLocators = new HashMap();
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.fenvetra.eclipse.MEET.ResourceLocator");
		// Without the extension point the empty map is cached, so every kind gives null.
		if (point == null)
			return fLocators;
		IConfigurationElement[] elements = point.getConfigurationElements();
		for (int i = 0; i < elements.length; i++) {
			if (!"locator".equals(elements[i].getName()))
				continue;
			try {
				// The class is created before the kind is read, so a failing class adds nothing. A
				// missing resource attribute gives the key null, which HashMap accepts.
				IResourceLocator locator = (IResourceLocator) elements[i].createExecutableExtension("class");
				String kind = elements[i].getAttribute("resource");
				List list = (List) fLocators.get(kind);
				if (list == null) {
					list = new ArrayList();
					fLocators.put(kind, list);
				}
				list.add(locator);
			} catch (Exception e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}
		return fLocators;
	}
}
