// Stand-in for the kernel-link library: opens kernel links from link arguments such as
// "-linkmode listen -linkname x" (see NativeLink for the modes).
package com.fenvetra.jlink;

public class MathLinkFactory {

	public static KernelLink createKernelLink(String cmdLine) throws MathLinkException {
		return createKernelLink(Utils.splitArgs(cmdLine));
	}

	public static KernelLink createKernelLink(String[] argv) throws MathLinkException {
		return new KernelLinkImpl(argv);
	}
}
