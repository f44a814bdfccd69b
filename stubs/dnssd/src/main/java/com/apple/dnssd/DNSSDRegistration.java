// Stand-in for Bonjour's DNS-SD Java API (com.apple.dnssd, handed on to JmDNS): a registered
// service; stop takes it off the network.
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
