// Stand-in for the jmdns library (com.fenvetra.jmdns, handed on to JmDNS): an event of JmDNS, as
// seen through the responder that the listener was added to.
package com.fenvetra.jmdns;

public class ServiceEvent {

	private final JmDNS dns;
	private final javax.jmdns.ServiceEvent event;

	ServiceEvent(JmDNS dns, javax.jmdns.ServiceEvent event) {
		this.dns = dns;
		this.event = event;
	}

	public JmDNS getDNS() {
		return dns;
	}

	public String getName() {
		return event.getName();
	}

	/** The fully qualified type, e.g. "_foo._tcp.local.". */
	public String getType() {
		return event.getType();
	}

	/** The service's details, or null if JmDNS has none. */
	public ServiceInfo getInfo() {
		return (event.getInfo() == null) ? null : new ServiceInfo(event.getInfo());
	}
}
