// Stand-in for Bonjour's DNS-SD Java API (com.apple.dnssd): register, browse, resolve and query,
// handed on to one JmDNS responder (javax.jmdns) on this machine's loopback. Interface indexes are
// taken and not used; listeners are called on threads of their own, as the callers expect.
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DNSSD {

	/** Error codes passed to operationFailed. */
	private static final int ERR_UNKNOWN = -65537;
	private static final int ERR_TIMEOUT = -65568;

	/** A resolve or query asks this many times, a second each, before it fails. */
	private static final int TRIES = 10;

	/** Lifetime given for an answered query, JmDNS's record lifetime in seconds. */
	private static final int TTL = 3600;

	private static JmDNS responder;

	private static synchronized JmDNS responder() throws DNSSDException {
		if (responder == null) {
			try {
				responder = JmDNS.create(InetAddress.getLoopbackAddress());
			} catch (IOException e) {
				throw new DNSSDException("Cannot start the DNS-SD responder", e);
			}
		}
		return responder;
	}

	/**
	 * A running operation; stop runs its undo, if any, once.
	 */
	private static class Operation implements DNSSDRegistration {
		volatile boolean stopped = false;
		Runnable undo;

		public void stop() {
			synchronized (this) {
				if (stopped)
					return;
				stopped = true;
			}
			if (undo != null)
				undo.run();
		}
	}

	private static void inBackground(String what, Runnable r) {
		Thread t = new Thread(r, "DNSSD " + what);
		t.setDaemon(true);
		t.start();
	}

	private static String withDot(String s) {
		return s.endsWith(".") ? s : s + ".";
	}

	private static String domainOrLocal(String domain) {
		return (domain == null || domain.length() == 0) ? "local." : withDot(domain);
	}

	/**
	 * Escapes '.' and '\' in the service name and joins it with type and domain (default
	 * "local."), e.g. "a.b", "_foo._tcp", "" gives "a\.b._foo._tcp.local.".
	 */
	public static String constructFullName(String serviceName, String regType, String domain) {
		return serviceName.replaceAll("[.\\\\]", "\\\\$0") + "." + withDot(regType) + domainOrLocal(domain);
	}

	/**
	 * Splits a full name at its first unescaped '.' into { service name unescaped, type }.
	 */
	private static String[] splitFullName(String fullName) {
		int i = 0;
		while (i < fullName.length() && fullName.charAt(i) != '.')
			i += (fullName.charAt(i) == '\\') ? 2 : 1;
		String name = fullName.substring(0, Math.min(i, fullName.length())).replaceAll("\\\\(.)", "$1");
		return new String[] { name, (i < fullName.length()) ? fullName.substring(i + 1) : "" };
	}

	public static int getIfIndexForName(String ifName) {
		if (ifName == null)
			return 0;
		try {
			NetworkInterface nic = NetworkInterface.getByName(ifName);
			return (nic == null) ? 0 : nic.getIndex();
		} catch (SocketException e) {
			return 0;
		}
	}

	/**
	 * Registers the service; an empty name takes the responder's host name. The listener hears
	 * the outcome.
	 */
	public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, final String regType,
			final String domain, String host, int port, TXTRecord txtRecord, final RegisterListener listener)
			throws DNSSDException {
		final JmDNS dns = responder();
		String name = serviceName;
		if (name == null || name.length() == 0)
			name = dns.getHostName().replaceFirst("\\.local\\.$", "");
		final ServiceInfo info = ServiceInfo.create(withDot(regType) + domainOrLocal(domain), name, port, 0, 0,
				(txtRecord == null) ? new byte[0] : txtRecord.getRawBytes());
		final Operation registration = new Operation();
		registration.undo = new Runnable() {
			public void run() {
				dns.unregisterService(info);
			}
		};
		inBackground("register " + name, new Runnable() {
			public void run() {
				try {
					dns.registerService(info);
					if (!registration.stopped)
						listener.serviceRegistered(registration, 0, info.getName(), withDot(regType), domainOrLocal(domain));
				} catch (IOException e) {
					listener.operationFailed(registration, ERR_UNKNOWN);
				}
			}
		});
		return registration;
	}

	public static DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
		return browse(0, 0, regType, "", listener);
	}

	/**
	 * Reports the services of the type as they come and go, until stopped.
	 */
	public static DNSSDService browse(int flags, int ifIndex, String regType, String domain, final BrowseListener listener)
			throws DNSSDException {
		final JmDNS dns = responder();
		final String type = withDot(regType);
		final String dom = domainOrLocal(domain);
		final Operation browser = new Operation();
		final ServiceListener adapter = new ServiceListener() {
			public void serviceAdded(ServiceEvent event) {
				// Flags and interface index are always 0 here; Bonjour reports the real ones, such
				// as the more-coming flag.
				if (!browser.stopped)
					listener.serviceFound(browser, 0, 0, event.getName(), type, dom);
			}
			public void serviceRemoved(ServiceEvent event) {
				if (!browser.stopped)
					listener.serviceLost(browser, 0, 0, event.getName(), type, dom);
			}
			public void serviceResolved(ServiceEvent event) {
			}
		};
		browser.undo = new Runnable() {
			public void run() {
				dns.removeServiceListener(type + dom, adapter);
			}
		};
		dns.addServiceListener(type + dom, adapter);
		return browser;
	}

	/**
	 * Finds host, port and text record of the service; the host is given as its address.
	 */
	public static DNSSDService resolve(int flags, final int ifIndex, final String serviceName, final String regType,
			final String domain, final ResolveListener listener) throws DNSSDException {
		final JmDNS dns = responder();
		final String type = withDot(regType) + domainOrLocal(domain);
		final Operation resolver = new Operation();
		inBackground("resolve " + serviceName, new Runnable() {
			public void run() {
				for (int i = 0; i < TRIES && !resolver.stopped; i++) {
					ServiceInfo info = dns.getServiceInfo(type, serviceName, 1000);
					if (info == null || info.getHostAddresses().length == 0)
						continue;
					// the answer holds the text record too, which may come in after the address; it is
					// waited for until the last try
					if (!info.getPropertyNames().hasMoreElements() && i < TRIES - 1) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					// Told once only: a Bonjour resolve keeps running and may report again until
					// stopped.
					listener.serviceResolved(resolver, 0, ifIndex, constructFullName(serviceName, regType, domain),
							info.getHostAddresses()[0], info.getPort(), new TXTRecord(info.getTextBytes()));
					return;
				}
				// Fails after TRIES attempts, where a Bonjour resolve keeps waiting until it is
				// stopped.
				if (!resolver.stopped)
					listener.operationFailed(resolver, ERR_TIMEOUT);
			}
		});
		return resolver;
	}

	/**
	 * Answers once the service of that full name is known; the record data is its qualified name.
	 */
	public static DNSSDService queryRecord(int flags, final int ifIndex, final String fullName, final int rrtype,
			final int rrclass, final QueryListener listener) throws DNSSDException {
		final JmDNS dns = responder();
		final String[] nameAndType = splitFullName(fullName);
		final Operation query = new Operation();
		inBackground("query " + fullName, new Runnable() {
			public void run() {
				for (int i = 0; i < TRIES && !query.stopped; i++) {
					ServiceInfo info = dns.getServiceInfo(nameAndType[1], nameAndType[0], 1000);
					if (info != null) {
						// rrtype and rrclass are only echoed back and the TTL is fixed; Bonjour
						// queries that record type and passes the record's own lifetime.
						listener.queryAnswered(query, 0, ifIndex, fullName, rrtype, rrclass,
								info.getQualifiedName().getBytes(StandardCharsets.UTF_8), TTL);
						return;
					}
				}
				if (!query.stopped)
					listener.operationFailed(query, ERR_TIMEOUT);
			}
		});
		return query;
	}

	/**
	 * Has JmDNS ask again for the service of that full name, so it drops it if it is gone.
	 */
	public static void reconfirmRecord(int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata) {
		String[] nameAndType = splitFullName(fullName);
		try {
			responder().requestServiceInfo(nameAndType[1], nameAndType[0]);
		} catch (DNSSDException e) {
			// no responder, nothing known to reconfirm
		}
	}
}
