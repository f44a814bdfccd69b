package com.fenvetra.eclipse.paclet.develop.buildtools;

import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;

/**
 * Dialog helpers for the build tools.
 */
public class GeneralUtilities {

	/**
	 * Shows an error on the UI thread, from whatever thread it is called.
	 */
	public static void errorDialog(String title, String text) {
		// The UI-thread handling is left entirely to MEETDialogs.
		MEETDialogs.errorDialog(title, text);
	}
}
