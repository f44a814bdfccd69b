/*
 * Shows information, error, confirmation and multiple-choice dialogs from any thread. Each request
 * is wrapped in a DialogRunnable and passed to Display.syncExec, which blocks the caller until the
 * dialog closes on the UI thread. The runnable stores the answer in its own fields, and the static
 * entry point reads them after syncExec returns. Info, error and confirm requests first ask the
 * plugin for a test response keyed on the title, and skip the dialog when it answers true.
 */
package com.fenvetra.eclipse.MEET.utilities;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * some simple dialog utilities for running the UI code in the main thread;
 * useful since we often have threads running that must execute UI code but we aren't
 * sure of which thread that is for any given use.
 * Hint: when there is no active window and a console stream is given, the
 * dialog text is printed to that stream instead.
 */
public class MEETDialogs {
	/**
	 * Type codes stored in DialogRunnable.fType and chosen between by the switch in run.
	 */
	public static final int INFO = 1;
	public static final int ERROR = 2;
	public static final int CONFIRM = 3;
	public static final int MULTIOPTIONQUERY = 4;
	
	public static void infoDialog(String title, String text) {
		infoDialog(title, text, null);
	}
	
	public static void infoDialog(String title, String text, MessageConsoleStream msgStream) {
		runDialog(title, text, msgStream, false);		
	}

	public static void errorDialog(String title, String text) {
		errorDialog(title, text, null);
	}
	
	public static void errorDialog(String title, String text, MessageConsoleStream msgStream) {
		runDialog(title, text, msgStream, true);		
	}

	static void runDialog(String title, String text, MessageConsoleStream msgStream, boolean isError) {
		if (MEETPlugin.getDefault().getTestModalResponse(title))
			return;
		// DialogRunnable is an inner class, so a throwaway enclosing instance is needed to
		// construct it.
		MEETDialogs inst=new MEETDialogs();
		DialogRunnable runner=inst.new DialogRunnable(title, text, msgStream, 
		                      (isError)?ERROR:INFO);
		Display curr=Display.getDefault();
		curr.syncExec(runner);
	}

	public static String multiOptionDialog(String title, String text, String cancel, String[] options) {
		MEETDialogs inst=new MEETDialogs();
		DialogRunnable runner=inst.new DialogRunnable(title, text, null, MULTIOPTIONQUERY);
		runner.setMultiOptions(cancel, options);
		Display curr=Display.getDefault();
		curr.syncExec(runner);
		// Null when no window is active, because run then returns before setting the result.
		return runner.fStringResult;
	}


	public static boolean confirmDialog(String title, String text) {
		return confirmDialog(title, text, null);
	}
	
	public static boolean confirmDialog(String title, String text, MessageConsoleStream msgStream) {
		if (MEETPlugin.getDefault().getTestModalResponse(title))
			return false;
		MEETDialogs inst=new MEETDialogs();
		DialogRunnable runner=inst.new DialogRunnable(title, text, msgStream, CONFIRM);
		Display curr=Display.getDefault();
		curr.syncExec(runner);
		// False both when the user answers no and when no window is active, so callers cannot tell
		// these cases apart.
		return runner.fResult;
	}

	/**
	 * Opens the dialog directly without syncExec, and SWT allows widget access only on the UI
	 * thread, so the caller must already be on it; without an active window it only logs.
	 */
	public static void errorDialogUI(String text) {
		IWorkbenchWindow wind= PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (wind==null) {
			MEETPlugin.log(IStatus.ERROR, "No active window", null);
			return;
		}
		
		MessageDialog.openError(wind.getShell(), "Wolfram Resource", text);
	}
	
	class DialogRunnable implements Runnable {
		
		String fText;
		String fTitle;
		MessageConsoleStream fMsgStream;
		int fType;
		boolean fResult;
		String fStringResult;
		String fMultiCancel;
		String[] fMultiOptions;

		DialogRunnable(String title, String text, MessageConsoleStream msgStream, int type) {
			fText=text;
			fTitle=title;
			fMsgStream=msgStream;
			fType=type;
			fResult=false;
			fStringResult=null;
		}
		
		void setMultiOptions(String cancel, String[] options) {
			fMultiCancel=cancel;
			fMultiOptions=options;
		}

		public void run() {
			IWorkbenchWindow wind= PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// Without an active window no dialog appears; the text goes to the console stream if
			// one was given, and the result fields keep their defaults.
			if (wind==null) {
				if(fMsgStream==null) return;
				fMsgStream.println("No active window.");
				fMsgStream.println(fText);
				return;
			}
			
			Shell shell=wind.getShell();
			switch(fType) {
				case INFO:
					MessageDialog.openInformation(shell, fTitle, fText);
					break;
				case ERROR:
					MessageDialog.openError(shell, fTitle, fText);
					break;
				case CONFIRM:
					fResult=MessageDialog.openQuestion(shell, fTitle, fText);
					break;
				case MULTIOPTIONQUERY:
					MessageDialog dialog = new MessageDialog(shell, fTitle, 
							null, fText, 
							MessageDialog.QUESTION, fMultiOptions, 0);
					dialog.open();
					// A negative return code means no button was chosen and maps to the cancel
					// string; otherwise the code indexes the options, so pressing the second of
					// {"Yes","No"} returns "No".
					fStringResult=(dialog.getReturnCode()<0)?fMultiCancel: 
					      fMultiOptions[dialog.getReturnCode()];
					break;
			}

		}

	}
}
