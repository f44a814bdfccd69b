package com.fenvetra.eclipse.monline.filemodel;

import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * HTTPRunnable provides an interface that allows a component to run an HTTP
 * request, and if an error occurs, any listener that needs to know about it can
 * get at the details.
 * 
 * 
 */
public interface HTTPRunnable extends IRunnableWithProgress {

	/**
	 * Lets callers check for an HTTP failure and read its message after the runnable ends.
	 */
	public boolean getError();
	public String getErrorMessage();
}
