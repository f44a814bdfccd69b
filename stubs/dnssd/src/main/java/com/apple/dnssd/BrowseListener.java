// Stand-in for Bonjour's DNS-SD Java API (com.apple.dnssd, handed on to JmDNS): told of the
// services a browse finds and loses.
package com.apple.dnssd;

public interface BrowseListener {

	void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

	void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

	void operationFailed(DNSSDService service, int errorCode);
}
