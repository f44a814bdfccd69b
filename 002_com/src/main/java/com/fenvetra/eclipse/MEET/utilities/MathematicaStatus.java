package com.fenvetra.eclipse.MEET.utilities;

import org.eclipse.core.runtime.IStatus;

/**
 * A IStatus subclass to represent log messages in the Eclipse platform.
 */
public class MathematicaStatus implements IStatus {
	
	int fSeverity_;
	String fText_;
	/**
	 * Null when built with the two-argument constructor.
	 */
	private Throwable exception_;
	
	public MathematicaStatus(int severity, String text) {
		fSeverity_=severity;
		fText_=text;
	}
	public MathematicaStatus(int severity, String text, Throwable ex) {
		fSeverity_=severity;
		fText_=text;
		exception_=ex;
	}
	/**
	 * we have no children for this class, so return an empty array always
	 */
	public IStatus[] getChildren() {
		return new IStatus[0];
	}

	/**
	 * we don't assign error codes to our severity messages
	 */
	public int getCode() {
		return 0;
	}

	/**
	 * return the exception that caused this status message
	 */
	public Throwable getException() {
		return exception_;
	}

	public String getMessage() {
		return fText_;
	}
	public String toString() {
		return fText_;
	}
	public String getPlugin() {
		// The plugin id is fixed, whichever caller creates the status.
		return "com.fenvetra.eclipse.MEET";
	}

	public int getSeverity() {
		return fSeverity_;
	}

	public boolean isMultiStatus() {
		return false;
	}

	public boolean isOK() {
		if (fSeverity_ == IStatus.OK) 
			return true;
		else 
			return false;
	}

	public boolean matches(int severityMask) {
		// True when the severity shares a bit with the mask, e.g. WARNING (2) against
		// WARNING|ERROR (6); OK (0) never matches.
		if ((fSeverity_&severityMask) != IStatus.OK) 
			return true;
		else 
			return false;
	}

}
