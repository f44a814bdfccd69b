package com.fenvetra.remoteservices.dnssd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fenvetra.remoteservices.dnssd.bonjour.ServiceDiscoveryBonjourImpl;
import com.fenvetra.remoteservices.dnssd.jmdns.ServiceDiscoveryJmdnsImpl;

import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Registers a service through one DNS-SD back end and finds it again by browsing, on loopback
 * (the DNS-SD stand-ins hand on to JmDNS bound to loopback).
 */
class ServiceDiscoveryLoopbackTest {

	private static final String TYPE = "_standintest._tcp";

	/**
	 * Other runs on this machine share the loopback, and a run in another container may have the same
	 * process id: random names of this run's own, so none is renamed or said goodbye to by another.
	 */
	private static final String RUN = "-" + UUID.randomUUID().toString().substring(0, 8);

	/** A directory keys its services by URL, host and port: ports of this run's own too. */
	private static final int PORT = 20000 + new Random().nextInt(20000);

	/**
	 * Polls up to 600 times with 100 ms between, about a minute. Returns null when the service
	 * never shows, so assertNotNull reports it.
	 */
	private static DiscoveredService await(ServiceDirectory dir, String name) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			DiscoveredService[] found = dir.get();
			for (int j = 0; j < found.length; j++)
				// a service may be listed before its TXT record has come in
				if (name.equals(found[j].getServiceName()) && found[j].getTxtProperties().getProperty("kernel") != null)
					return found[j];
			Thread.sleep(100);
		}
		return null;
	}

	private static void register(ServiceDiscovery discovery, String name, int port) {
		Properties txt = new Properties();
		// The kernel TXT property is how await tells that the TXT record has come in, and the
		// tests check the name against it.
		txt.setProperty("kernel", name);
		// The callbacks are ignored: registration is judged only by finding the service through
		// browsing.
		discovery.createRegistrar().register(TYPE, name, port, txt, new ServiceRegistrationListener() {
			public void serviceRegistered() {
			}
			public void serviceRegistrationFailed(String errmsg) {
			}
		});
	}

	@Test
	void jmdnsRegisteredServiceIsFound() throws Exception {
		ServiceDiscoveryJmdnsImpl discovery = new ServiceDiscoveryJmdnsImpl();
		try {
			// The directory is made before registering, so it is already browsing when the service
			// is announced.
			ServiceDirectory dir = discovery.createDirectory(TYPE);
			register(discovery, "jmdns-one" + RUN, PORT);
			DiscoveredService svc = await(dir, "jmdns-one" + RUN);
			assertNotNull(svc);
			assertEquals(PORT, svc.getPort());
			assertEquals("jmdns-one" + RUN, svc.getTxtProperties().getProperty("kernel"));
			assertEquals("127.0.0.1", svc.getResolvedIpAddress());
		} finally {
			// In finally, so the back end is shut down even when an assertion fails.
			discovery.shutdown();
		}
	}

	@Test
	void bonjourRegisteredServiceIsFound() throws Exception {
		ServiceDiscoveryBonjourImpl bonjour = new ServiceDiscoveryBonjourImpl();
		try {
			ServiceDirectory bonjourDir = bonjour.createDirectory(TYPE);
			// PORT + 1 keeps this service apart from the JmDNS test's, since a directory keys
			// services by host and port.
			register(bonjour, "bonjour-one" + RUN, PORT + 1);
			DiscoveredService svc = await(bonjourDir, "bonjour-one" + RUN);
			assertNotNull(svc);
			assertEquals(PORT + 1, svc.getPort());
			assertEquals("bonjour-one" + RUN, svc.getTxtProperties().getProperty("kernel"));
		} finally {
			bonjour.shutdown();
		}
	}
}
