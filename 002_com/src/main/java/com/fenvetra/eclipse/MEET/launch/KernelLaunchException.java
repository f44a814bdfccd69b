/*
 * Launch failure that either carries a message or, when built without one, marks that a dialog was
 * already shown.
 */
package com.fenvetra.eclipse.MEET.launch;

public class KernelLaunchException extends Exception {

	String txt = null;
	boolean dialogIssued;


	public KernelLaunchException() {
		this.dialogIssued=true;
		txt = "";
	}

	public KernelLaunchException(String txt) {
		this.dialogIssued=false;
		this.txt = txt;
	}

	public String getMessage () {
		return txt;
	}

	public boolean hasDialogIssued() {
		return dialogIssued;
	}
}
