/*
 * Shows error message boxes on the active workbench window. errorDialog can be called from any
 * thread because it runs the box on the display thread with syncExec and waits for it.
 * errorDialogUI must already be on that thread. With no active window both write to the log
 * instead, and only errorDialog puts the message text in that log entry.
 */
package com.fenvetra.eclipse.monline.ui;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class GeneralUtilities {

	public static void errorDialog(String title, String text)
	{
		// DialogRunnable is an inner class, so an outer instance is needed only to construct it.
		GeneralUtilities inst = new GeneralUtilities();
		DialogRunnable runner = inst.new DialogRunnable(title, text);
		Display curr = Display.getDefault();
		curr.syncExec(runner);
	}
	
	/**
	 * Use inside ui thread
	 * @param text
	 */
	public static void errorDialogUI(String text)
	{
		IWorkbenchWindow wind = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (wind == null)
		{
			MEETPlugin.log(IStatus.ERROR, "No active window", null);
			return;
		}
		MessageDialog.openError(wind.getShell(), "Wolfram Resource", text);
	}

	class DialogRunnable implements Runnable
	{
		DialogRunnable(String title, String text)
		{
			fText = text;
			fTitle = title;
		}
		String fText;
		String fTitle;
		public void run() {
			// The window is looked up when run executes on the display thread, not when
			// errorDialog was called.
			IWorkbenchWindow wind = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (wind == null)
			{
				String txt = "Error writing dialog\n";
				txt += fText;
				MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, txt));
				return;
			}
			MessageDialog.openError(wind.getShell(), fTitle, fText);
		}
	}

	
}
