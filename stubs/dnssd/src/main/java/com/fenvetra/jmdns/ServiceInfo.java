// Stand-in for the jmdns library (com.fenvetra.jmdns, handed on to JmDNS): a service's type, name,
// port and text properties.
package com.fenvetra.jmdns;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ServiceInfo {

	final javax.jmdns.ServiceInfo info;

	/**
	 * @param type the fully qualified type, e.g. "_foo._tcp.local."
	 * @param name the instance name, with '.' and '\' escaped by a backslash; JmDNS takes it
	 * unescaped
	 */
	public ServiceInfo(String type, String name, int port, int weight, int priority, Properties props) {
		Map text = new HashMap();
		if (props != null) {
			for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext(); ) {
				String key = (String) it.next();
				text.put(key, props.getProperty(key));
			}
		}
		info = javax.jmdns.ServiceInfo.create(type, name.replaceAll("\\\\(.)", "$1"), port, weight, priority, text);
	}

	ServiceInfo(javax.jmdns.ServiceInfo info) {
		this.info = info;
	}

	public String getType() {
		return info.getType();
	}

	public String getName() {
		return info.getName();
	}

	public String getQualifiedName() {
		return info.getQualifiedName();
	}

	public int getPort() {
		return info.getPort();
	}

	public String getHostAddress() {
		String[] addresses = info.getHostAddresses();
		return (addresses.length == 0) ? null : addresses[0];
	}

	public InetAddress getInetAddress() {
		InetAddress[] addresses = info.getInetAddresses();
		return (addresses.length == 0) ? null : addresses[0];
	}

	public Enumeration getPropertyNames() {
		return info.getPropertyNames();
	}

	public String getPropertyString(String name) {
		return info.getPropertyString(name);
	}

	public String toString() {
		return info.toString();
	}
}
