// Stand-in for Bonjour's DNS-SD Java API (com.apple.dnssd, handed on to JmDNS): told whether a
// registration went through.
package com.apple.dnssd;

public interface RegisterListener {

	void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);

	void operationFailed(DNSSDService service, int errorCode);
}
