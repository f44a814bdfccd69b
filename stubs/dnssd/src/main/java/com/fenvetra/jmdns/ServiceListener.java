// Stand-in for the jmdns library (com.fenvetra.jmdns, handed on to JmDNS): told when services of
// a type appear, go away or are resolved.
package com.fenvetra.jmdns;

public interface ServiceListener {

	void serviceAdded(ServiceEvent event);

	void serviceRemoved(ServiceEvent event);

	void serviceResolved(ServiceEvent event);
}
