// Stand-in for the kernel-link library: a link that could not be opened, was closed, or was read
// out of turn.
package com.fenvetra.jlink;

public class MathLinkException extends Exception {

	private final int errCode;

	public MathLinkException(int errCode, String message) {
		super(message);
		this.errCode = errCode;
	}

	public String toString() {
		return "MathLinkException: " + errCode + ": " + getMessage();
	}
}
