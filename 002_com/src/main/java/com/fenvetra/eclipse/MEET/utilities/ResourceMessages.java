package com.fenvetra.eclipse.MEET.utilities;

import com.fenvetra.eclipse.MEET.MEETPlugin;

/**
 * Texts of the resource wizards and dialogs. The key is the English text itself; the plug-in's
 * resource bundle may give another text for it, otherwise the key is shown as it is.
 */
public class ResourceMessages {

	public static String getString(String key) {
		// Every text goes through the plug-in, so only its resource bundle can change what is
		// shown.
		return MEETPlugin.getResourceString(key);
	}
}
