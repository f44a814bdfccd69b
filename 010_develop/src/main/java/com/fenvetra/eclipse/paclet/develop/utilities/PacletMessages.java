package com.fenvetra.eclipse.paclet.develop.utilities;

import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;

/**
 * Messages to the user from the paclet tools; they may be called from any thread.
 */
public class PacletMessages {

	public static void errorDialog(String title, String text) {
		MEETDialogs.errorDialog(title, text);
	}
}
