/*
 * Each run starts the java binary of the current runtime with the test classpath and
 * ServiceConfiguration as main class, passing the configuration file first and then a command and
 * its arguments. It returns the exit code and trimmed standard output. The tests create a file,
 * set two properties in one -set call and read three back, then check that unknown properties, has
 * on one, and unknown commands exit with 1.
 */
package com.fenvetra.remoteservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ServiceConfiguration's command line (Configuration.commandLineMain) in its own JVM, since
 * every command ends with System.exit.
 */
class ServiceConfigurationCommandLineTest {

	@TempDir
	Path dir;

	private String[] run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				ServiceConfiguration.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Standard error is discarded so that only standard output is compared.
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Output is read to the end before waitFor, so the child never blocks on a full pipe.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		// Index 0 is the exit code as text, index 1 the output.
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	@Test
	void createSetAndGetProperties() throws Exception {
		String file = dir.resolve("kernels.cfg").toString();
		assertEquals("0", run(file, "create")[0]);
		// create writes default values to the file, including KernelNumber=0.
		assertTrue(Files.readString(Path.of(file)).contains("KernelNumber=0"));

		// -set takes name and value pairs, here KernelNumber to 4 and Enabled to false.
		assertEquals("0", run(file, "-set", "KernelNumber", "4", "Enabled", "false")[0]);
		String[] got = run(file, "get", "KernelNumber", "Enabled", "Name");
		// get prints one value per line in argument order; carriage returns are stripped below so
		// the check holds on either line ending.
		assertEquals("0", got[0]);
		// the service name is the file name less the extension from package.props
		assertEquals("4\nfalse\nkernels", got[1].replace("\r", ""));
	}

	@Test
	void unknownPropertyAndCommandFail() throws Exception {
		String file = dir.resolve("kernels.cfg").toString();
		run(file, "create");
		assertEquals("1", run(file, "get", "NoSuchProperty")[0]);
		assertEquals("1", run(file, "has", "NoSuchProperty")[0]);
		String[] bad = run(file, "frobnicate");
		assertEquals("1", bad[0]);
		// An unknown command prints usage text on standard output and exits with 1.
		assertTrue(bad[1].startsWith("Usage:"));
	}
}
