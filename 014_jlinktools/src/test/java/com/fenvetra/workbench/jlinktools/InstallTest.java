package com.fenvetra.workbench.jlinktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkFactory;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The launcher drops -com.fenvetra.workbench.oslibpath and its value, sets the library directory
 * from it, and opens the link the remaining arguments name.
 */
class InstallTest {

	@Test
	void libraryPathSwitchIsTakenOutAndTheNamedLinkServed() throws Exception {
		System.clearProperty("com.fenvetra.jlink.libdir");
		// The value is given in single quotes, and the directory below has none, so the launcher
		// drops them.
		serveKernelLinkTo("-linkmode", "connect", "-com.fenvetra.workbench.oslibpath", "'/opt/wb'");
		// The directory is checked only on Linux, where the launcher adds linux/x86 to the path.
		if (System.getProperty("os.name").startsWith("Linux"))
			assertEquals("/opt/wb/linux/x86", System.getProperty("com.fenvetra.jlink.libdir"));
		// The property is cleared so that the next test starts without it.
		System.clearProperty("com.fenvetra.jlink.libdir");
	}

	@Test
	void withoutTheSwitchTheArgumentsAreHandedOnUnchanged() throws Exception {
		System.clearProperty("com.fenvetra.jlink.libdir");
		serveKernelLinkTo("-linkmode", "connect");
	}

	/**
	 * Runs the launcher with the given arguments and "-linkname" of a listening kernel-side link,
	 * and checks that it connects to that link and ends.
	 */
	private static void serveKernelLinkTo(final String... args) throws Exception {
		// The kernel side listens, and the launcher is given its name as -linkname to connect to.
		final KernelLink kernelSide = MathLinkFactory.createKernelLink("-linkmode listen");
		Thread launcher = new Thread() {
			public void run() {
				String[] argv = Arrays.copyOf(args, args.length + 2);
				argv[args.length] = "-linkname";
				argv[args.length + 1] = kernelSide.name();
				Install.main(argv);
			}
		};
		launcher.start();
		try {
			// connect waits at most 5000 ms. Closing in finally frees the link even when the
			// connect fails.
			kernelSide.connect(5000);
		} finally {
			kernelSide.close();
		}
		launcher.join(5000);
		// Once the link is closed, the launcher must have ended within 5 s.
		assertFalse(launcher.isAlive());
	}
}
