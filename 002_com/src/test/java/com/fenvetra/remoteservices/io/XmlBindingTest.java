/*
 * Round-trips remote-services objects through XmlBinding and checks what comes back. The first
 * test uses a ServiceConfiguration loaded from a key=value file. The second uses a
 * ServerPropertiesResult carrying a ManagerConfiguration and a CPU history. The last test parses
 * hand-written XML to see how a cpu-history text with an unreadable sample is read.
 */
package com.fenvetra.remoteservices.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.remoteservices.DatedPlotPoint;
import com.fenvetra.remoteservices.ManagerConfiguration;
import com.fenvetra.remoteservices.ServerProperties;
import com.fenvetra.remoteservices.ServerPropertiesResult;
import com.fenvetra.remoteservices.ServiceConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configurations and server properties written to XML and read back through XmlBinding and its
 * mapping.
 */
class XmlBindingTest {

	@TempDir
	Path dir;

	@Test
	void serviceConfigurationReadFromFileTravelsAsXml() throws Exception {
		Path file = dir.resolve("General.cfg");
		// Each property that load reads is compared below through getPropertyObject, so every line
		// here is checked after the round trip.
		Files.writeString(file, "KernelNumber=4\nEnabled=false\nLicenseState=valid\nKernelCommand=/opt/k/math -mathlink\n");
		ServiceConfiguration config = new ServiceConfiguration(file.toString());
		assertTrue(config.load());

		XmlBinding binding = new XmlBinding();
		String xml = binding.toXml(config);
		ServiceConfiguration copy = (ServiceConfiguration) binding.fromXml(ServiceConfiguration.class, xml);

		for (Iterator it = config.getPropertyNames(); it.hasNext(); ) {
			String name = (String) it.next();
			assertEquals(config.getPropertyObject(name), copy.getPropertyObject(name), name);
		}
		assertEquals("valid", copy.getLicenseState());
	}

	@Test
	void serverPropertiesKeepConfigurationAndCpuHistory() throws Exception {
		ManagerConfiguration config = new ManagerConfiguration();
		config.setProperty("Port", "4000");
		ServerProperties props = new ServerProperties();
		props.setConfig(config);
		props.setCpuHistory(new DatedPlotPoint[] { new DatedPlotPoint(1000, 5.4), new DatedPlotPoint(1500, 7.6) });

		XmlBinding binding = new XmlBinding();
		String xml = binding.toXml(new ServerPropertiesResult(props));
		// Checks the root element name and its appfmt attribute at the very start of the output.
		assertTrue(xml.startsWith("<server-properties-result appfmt=\"RemoteServices-1\""), xml);
		ServerProperties copy = ((ServerPropertiesResult) binding.fromXml(ServerPropertiesResult.class, xml)).getServerProperties();

		// Port was set as the text "4000" and comes back as the int 4000.
		assertEquals(4000, copy.getConfig().getPort());
		DatedPlotPoint[] history = copy.getCpuHistory();
		assertEquals(2, history.length);
		assertEquals(1500, history[1].getX());
		// CPU use travels in whole percent
		assertEquals(5.0, history[0].getY());
		assertEquals(8.0, history[1].getY());
	}

	@Test
	void unreadableCpuSampleRepeatsThePreviousOne() throws Exception {
		// Three samples after a time0 of 1000: the first reads as x 1000 and y 5, the second has
		// the unreadable x, and the third is 800 on.
		String xml = "<server-properties-result error-code=\"0\"><server-properties>"
				+ "<cpu-history>ver:1 size:3 time0:1000 0,5 x,7 800,9</cpu-history>"
				+ "</server-properties></server-properties-result>";
		Object result = new XmlBinding().fromXml(ServerPropertiesResult.class, xml);
		DatedPlotPoint[] history = ((ServerPropertiesResult) result).getServerProperties().getCpuHistory();
		assertEquals(3, history.length);
		// The unreadable second sample takes both x and y of the first one.
		assertEquals(1000, history[1].getX());
		assertEquals(5.0, history[1].getY());
		// 1000 plus the third sample's 800 gives 1800.
		assertEquals(1800, history[2].getX());
	}
}
