// Stand-in for the kernel-link library: Install, which puts Java at the service of the program at
// the other end of a link. main opens the link its arguments name (e.g. -linkmode connect
// -linkname x), installs on it and serves it until it closes.
package com.fenvetra.jlink;

public class Install {

	/**
	 * Waits for the other end and makes the link the one StdLink hands out.
	 */
	public static void install(KernelLink link) throws MathLinkException {
		link.connect(0);
		StdLink.setLink(link);
	}

	public static void main(String[] args) {
		try {
			KernelLink link = MathLinkFactory.createKernelLink(args);
			install(link);
			Reader.startReader(link, true, false).join();
			link.close();
		} catch (MathLinkException e) {
			System.err.println("Install: " + e.getMessage());
		} catch (InterruptedException e) {
			System.err.println("Install: interrupted");
		}
	}
}
