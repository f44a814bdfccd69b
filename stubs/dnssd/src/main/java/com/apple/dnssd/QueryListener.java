// Stand-in for Bonjour's DNS-SD Java API (com.apple.dnssd, handed on to JmDNS): told the answer to
// a record query.
package com.apple.dnssd;

public interface QueryListener {

	void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl);

	void operationFailed(DNSSDService service, int errorCode);
}
