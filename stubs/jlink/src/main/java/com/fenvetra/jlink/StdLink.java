// Stand-in for the kernel-link library: the link back to the kernel that Java code was installed
// on, or null when Java does not run under a kernel.
package com.fenvetra.jlink;

public class StdLink {

	private static KernelLink link;

	public static synchronized KernelLink getLink() {
		return link;
	}

	static synchronized void setLink(KernelLink l) {
		link = l;
	}

	/**
	 * The stand-in's links let any thread talk once it holds the link's lock, so there is nothing to
	 * ask for.
	 */
	public static void requestTransaction() {
	}
}
