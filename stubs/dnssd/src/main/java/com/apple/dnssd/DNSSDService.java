// Stand-in for Bonjour's DNS-SD Java API (com.apple.dnssd, handed on to JmDNS): a running
// operation (browse, resolve, query); stop ends it.
package com.apple.dnssd;

public interface DNSSDService {

	void stop();
}
