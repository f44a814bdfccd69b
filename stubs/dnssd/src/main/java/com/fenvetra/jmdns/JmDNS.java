// Stand-in for the jmdns library (com.fenvetra.jmdns): a DNS-SD responder, handed on to JmDNS
// (javax.jmdns). It works on this machine's loopback only, whatever address it is made for.
package com.fenvetra.jmdns;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JmDNS {

	private final javax.jmdns.JmDNS dns;
	private final Map adapters = new HashMap();	// [type, listener] -> javax.jmdns.ServiceListener
	private final Map resolved = new HashMap();	// [type, name] -> the javax.jmdns.ServiceEvent that resolved it

	public JmDNS() throws IOException {
		this(null);
	}

	/**
	 * @param addr the interface asked for; not used, the responder binds to loopback
	 */
	public JmDNS(InetAddress addr) throws IOException {
		dns = javax.jmdns.JmDNS.create(InetAddress.getLoopbackAddress());
	}

	public String getHostName() {
		return dns.getHostName();
	}

	public InetAddress getInterface() throws IOException {
		return dns.getInterface();
	}

	public void registerService(ServiceInfo info) throws IOException {
		dns.registerService(info.info);
	}

	/**
	 * @param type the fully qualified type, e.g. "_foo._tcp.local."
	 */
	public void addServiceListener(String type, final ServiceListener listener) {
		javax.jmdns.ServiceListener adapter = new javax.jmdns.ServiceListener() {
			public void serviceAdded(javax.jmdns.ServiceEvent event) {
				listener.serviceAdded(new ServiceEvent(JmDNS.this, event));
			}
			public void serviceRemoved(javax.jmdns.ServiceEvent event) {
				synchronized (resolved) {
					resolved.remove(Arrays.asList(new Object[] { event.getType(), event.getName() }));
				}
				listener.serviceRemoved(new ServiceEvent(JmDNS.this, event));
			}
			public void serviceResolved(javax.jmdns.ServiceEvent event) {
				// told under the lock that requestServiceInfo tells under, so the last told is the latest
				synchronized (resolved) {
					resolved.put(Arrays.asList(new Object[] { event.getType(), event.getName() }), event);
					listener.serviceResolved(new ServiceEvent(JmDNS.this, event));
				}
			}
		};
		synchronized (adapters) {
			adapters.put(Arrays.asList(new Object[] { type, listener }), adapter);
		}
		dns.addServiceListener(type, adapter);
	}

	public void removeServiceListener(String type, ServiceListener listener) {
		javax.jmdns.ServiceListener adapter;
		synchronized (adapters) {
			adapter = (javax.jmdns.ServiceListener) adapters.remove(Arrays.asList(new Object[] { type, listener }));
		}
		if (adapter != null)
			dns.removeServiceListener(type, adapter);
	}

	/**
	 * Asks for the service's details; they come to the listeners as serviceResolved. JmDNS tells its
	 * listeners so only the first time; a service it has resolved before is told of again here.
	 */
	public void requestServiceInfo(String type, String name, int timeoutMillis) {
		dns.requestServiceInfo(type, name, timeoutMillis);
		List listeners = new ArrayList();
		synchronized (adapters) {
			for (Iterator it = adapters.keySet().iterator(); it.hasNext(); ) {
				List key = (List) it.next();
				if (type.equals(key.get(0)))
					listeners.add(key.get(1));
			}
		}
		synchronized (resolved) {
			javax.jmdns.ServiceEvent known = (javax.jmdns.ServiceEvent) resolved.get(Arrays.asList(new Object[] { type, name }));
			for (int i = 0; known != null && i < listeners.size(); i++)
				((ServiceListener) listeners.get(i)).serviceResolved(new ServiceEvent(this, known));
		}
	}

	/**
	 * Asks the network again for a service that may be gone; JmDNS then updates what it knows.
	 */
	public void reconfirmServiceInfo(String type, String name) {
		dns.requestServiceInfo(type, name);
	}

	public void close() {
		try {
			dns.close();
		} catch (IOException e) {
			// closed as far as it goes
		}
	}
}
