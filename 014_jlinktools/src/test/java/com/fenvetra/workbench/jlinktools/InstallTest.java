package com.fenvetra.workbench.jlinktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkFactory;

import org.junit.jupiter.api.Test;

/**
 * The launcher drops -com.fenvetra.workbench.oslibpath and its value, sets the library directory
 * from it, and opens the link the remaining arguments name.
 */
class InstallTest {

	@Test
	void libraryPathSwitchIsTakenOutAndTheNamedLinkServed() throws Exception {
		System.clearProperty("com.fenvetra.jlink.libdir");
		final KernelLink kernelSide = MathLinkFactory.createKernelLink("-linkmode listen");
		Thread launcher = new Thread() {
			public void run() {
				Install.main(new String[] { "-linkmode", "connect", "-com.fenvetra.workbench.oslibpath", "'/opt/wb'",
						"-linkname", kernelSide.name() });
			}
		};
		launcher.start();
		try {
			kernelSide.connect(5000);
		} finally {
			kernelSide.close();
		}
		launcher.join(5000);
		assertFalse(launcher.isAlive());
		if (System.getProperty("os.name").startsWith("Linux"))
			assertEquals("/opt/wb/linux/x86", System.getProperty("com.fenvetra.jlink.libdir"));
		System.clearProperty("com.fenvetra.jlink.libdir");
	}

	@Test
	void withoutTheSwitchTheArgumentsAreHandedOnUnchanged() throws Exception {
		System.clearProperty("com.fenvetra.jlink.libdir");
		final KernelLink kernelSide = MathLinkFactory.createKernelLink("-linkmode listen");
		Thread launcher = new Thread() {
			public void run() {
				Install.main(new String[] { "-linkmode", "connect", "-linkname", kernelSide.name() });
			}
		};
		launcher.start();
		try {
			kernelSide.connect(5000);
		} finally {
			kernelSide.close();
		}
		launcher.join(5000);
		assertFalse(launcher.isAlive());
	}
}
