// Stand-in for Bonjour's DNS-SD Java API (com.apple.dnssd, handed on to JmDNS): a DNS TXT record,
// entries "key=value" each after a length byte.
package com.apple.dnssd;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TXTRecord {

	private final byte[] bytes;
	private final List entries = new ArrayList();

	public TXTRecord(byte[] bytes) {
		this.bytes = bytes.clone();
		for (int i = 0; i < bytes.length; i += 1 + (bytes[i] & 0xff)) {
			int len = Math.min(bytes[i] & 0xff, bytes.length - i - 1);
			if (len > 0)
				entries.add(new String(bytes, i + 1, len, StandardCharsets.UTF_8));
		}
	}

	byte[] getRawBytes() {
		return bytes.clone();
	}

	public int size() {
		return entries.size();
	}

	public String getKey(int index) {
		String entry = (String) entries.get(index);
		int eq = entry.indexOf('=');
		return (eq < 0) ? entry : entry.substring(0, eq);
	}

	/**
	 * The value of an entry; an entry without '=' has the empty value.
	 */
	public String getValueAsString(int index) {
		String entry = (String) entries.get(index);
		int eq = entry.indexOf('=');
		return (eq < 0) ? "" : entry.substring(eq + 1);
	}
}
