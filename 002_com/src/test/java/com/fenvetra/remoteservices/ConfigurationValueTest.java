/*
 * Sets configuration properties from text and checks the typed values read back through
 * getPropertyObject. setProperty returns false and keeps the previous value when text does not
 * parse as the property's type; load returns false on a bad value yet still applies the good ones.
 * Further cases save and reload text with a tab and an accented letter, and rename a service whose
 * file name has no folder.
 */
package com.fenvetra.remoteservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Property values given as text, as the command line and configuration files give them.
 */
class ConfigurationValueTest {

	@TempDir
	Path dir;

	@Test
	void textThatIsNoNumberLeavesTheValue() {
		ServiceConfiguration config = new ServiceConfiguration(dir.resolve("General.cfg").toString());
		// KernelNumber is held as a Long: "4" parses, "four" fails and leaves 4.
		assertTrue(config.setProperty("KernelNumber", "4"));
		assertFalse(config.setProperty("KernelNumber", "four"));
		assertEquals(Long.valueOf(4), config.getPropertyObject("KernelNumber"));

		ManagerConfiguration manager = new ManagerConfiguration();
		// 99999999999 is beyond the int range, so the Integer Port stays at its initial 0.
		assertFalse(manager.setProperty("Port", "99999999999"));
		assertEquals(Integer.valueOf(0), manager.getPropertyObject("Port"));
	}

	@Test
	void fileWithABadValueFailsToLoadButKeepsTheOthers() throws Exception {
		Path file = dir.resolve("General.cfg");
		Files.writeString(file, "KernelNumber=many\nKernelTimeout=10\nEnabled=yes\n");
		ServiceConfiguration config = new ServiceConfiguration(file.toString());
		// One bad line makes load return false, but KernelTimeout from a later line is still set
		// while KernelNumber reads 0.
		assertFalse(config.load());
		assertEquals(Long.valueOf(10), config.getPropertyObject("KernelTimeout"));
		assertEquals(Long.valueOf(0), config.getPropertyObject("KernelNumber"));
		// only "true" reads as true
		assertEquals(Boolean.FALSE, config.getPropertyObject("Enabled"));
	}

	@Test
	void savedTextWithTabAndAccentLoadsBackTheSame() throws Exception {
		String file = dir.resolve("General.cfg").toString();
		ServiceConfiguration config = new ServiceConfiguration(file);
		// The value holds a tab and an accented letter, which the saved text has to carry through
		// to load.
		assertTrue(config.setProperty("KernelCommand", "/opt/Kern\u00e9l/math\t-mathlink"));
		assertTrue(config.save());
		ServiceConfiguration reloaded = new ServiceConfiguration(file);
		assertTrue(reloaded.load());
		assertEquals("/opt/Kern\u00e9l/math\t-mathlink", reloaded.getPropertyObject("KernelCommand"));
	}

	@Test
	void renamingAServiceGivenByBareFileNameKeepsItsFolder() {
		ServiceConfiguration config = new ServiceConfiguration("kernels.cfg");
		assertTrue(config.setProperty("Name", "other"));
		// The new file name is the new name plus .cfg, with no folder added since none was given.
		assertEquals("other.cfg", config.getFilename());
	}
}
