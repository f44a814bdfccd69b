/*
 * Runs the remote-services client end to end against an Agent started on loopback for each test.
 * start writes a service configuration named Parallel into a temporary directory, starts the agent
 * on that directory, and builds the client and the host:port address that every test uses. stop
 * shuts the agent down after each test, so no kernel or port carries over from one test to the
 * next. The tests cover listing, launching, querying and killing a kernel, a refused launch, an
 * unreachable address and DNS-SD discovery.
 */
package com.fenvetra.remoteservices.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.remoteservices.KilledKernel;
import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.Result;
import com.fenvetra.remoteservices.ServiceConfiguration;
import com.fenvetra.remoteservices.ServiceListResult;
import com.fenvetra.remoteservices.agent.Agent;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote-services client, made as the launch assistant makes it, against the stand-in agent on
 * loopback, whose services are configuration files written by ServiceConfiguration.
 */
class RemoteServicesClientAgentTest {

	@TempDir
	Path dir;

	private Agent agent;
	private RemoteServicesClient client;
	private String where;

	@BeforeEach
	void start() throws Exception {
		// The service name comes from the file name: the list below is expected to hold exactly
		// Parallel. KernelNumber 1 is what refusedLaunchCarriesTheAgentsError relies on for its
		// second launch to be turned down.
		ServiceConfiguration config = new ServiceConfiguration(dir.resolve("Parallel.cfg").toString());
		config.setProperty("KernelNumber", "1");
		config.save();
		agent = new Agent(dir.toFile(), null);
		agent.start(0);
		// The address is read from getPort after start rather than from the 0 passed to it.
		client = RemoteServicesClientFactory.createClient(getClass().getClassLoader(), null);
		where = "localhost:" + agent.getPort();
	}

	@AfterEach
	void stop() {
		agent.stop();
	}

	@Test
	void listLaunchAndKillAKernel() {
		ServiceListResult services = client.getServices(where);
		assertTrue(services.isSuccess());
		assertArrayEquals(new String[] { "Parallel" }, services.getService());

		// The link name returned here is the key for the later info and kill calls.
		LaunchedKernel launched = client.launchKernel(where, "", 5000L);
		assertTrue(launched.isSuccess());
		String linkname = launched.getKernelInfo().getLinkname();
		assertTrue(client.getKernelInfo(where, linkname).isSuccess());

		KilledKernel killed = client.killKernel(where, linkname);
		assertTrue(killed.isSuccess());
		assertEquals(linkname, killed.getLinkname());
		// Once killed, the same link name no longer resolves, so asking for its info fails.
		assertTrue(client.getKernelInfo(where, linkname).isFailed());
	}

	@Test
	void refusedLaunchCarriesTheAgentsError() {
		// The first kernel is left running and holds the single slot, so the next launch meets the
		// limit.
		assertTrue(client.launchKernel(where, "Parallel").isSuccess());
		LaunchedKernel refused = client.launchKernel(where, "Parallel");
		assertTrue(refused.isFailed());
		// A refusal from the agent comes back as SERVER_ERROR with the agent's own error name,
		// unlike the EXCEPTION code for a connection failure in the next test.
		assertEquals(Result.SERVER_ERROR, refused.getErrorCode());
		assertEquals("RemoteKernelOpen::KernelLimit", refused.getErrorName());
	}

	@Test
	void unreachableAgentGivesTheException() throws Exception {
		// Binding port 0 and closing the socket yields a local port with no listener, so
		// connecting to it is refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		LaunchedKernel lk = client.launchKernel("localhost:" + closedPort, "", 5000L);
		assertEquals(Result.EXCEPTION, lk.getErrorCode());
		assertEquals("java.net.ConnectException", lk.getErrorName());
	}

	@Test
	void discoveryFindsTheAgent() throws Exception {
		DiscoveredService found = null;
		// Polls up to 600 times, 100 ms apart, about a minute, because the agent may not be listed
		// at once.
		for (int i = 0; i < 600 && found == null; i++) {
			DiscoveredService[] services = client.getDiscoveredServices(0).getDiscoveredService();
			for (int j = 0; j < services.length; j++)
				if (agent.getName().equals(services[j].getServiceName()))
					found = services[j];
			if (found == null)
				Thread.sleep(100);
		}
		assertNotNull(found);
		// the URL comes from the TXT record, and the client reaches the agent by it
		assertEquals(agent.getUrl(), found.getUrl());
		assertTrue(client.ping(found.getUrl()).isSuccess());
	}
}
