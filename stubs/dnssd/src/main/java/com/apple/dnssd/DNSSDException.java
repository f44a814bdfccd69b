// Stand-in for Bonjour's DNS-SD Java API (com.apple.dnssd, handed on to JmDNS): an operation could
// not be started.
package com.apple.dnssd;

public class DNSSDException extends Exception {

	public DNSSDException(String message, Throwable cause) {
		super(message, cause);
	}
}
