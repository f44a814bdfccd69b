// Stand-in for Bonjour's DNS-SD Java API (com.apple.dnssd, handed on to JmDNS): told the host,
// port and text record of a service.
package com.apple.dnssd;

public interface ResolveListener {

	void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, TXTRecord txtRecord);

	void operationFailed(DNSSDService service, int errorCode);
}
