// Stand-in for the kernel-link library: a packet has arrived on the link that is the source.
package com.fenvetra.jlink;

import java.util.EventObject;

public class PacketArrivedEvent extends EventObject {

	private final int pktType;

	public PacketArrivedEvent(KernelLink link, int pktType) {
		super(link);
		this.pktType = pktType;
	}

	public int getPktType() {
		return pktType;
	}
}
