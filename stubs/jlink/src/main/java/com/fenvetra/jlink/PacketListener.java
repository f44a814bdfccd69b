// Stand-in for the kernel-link library: told of each packet that arrives on a link.
package com.fenvetra.jlink;

public interface PacketListener {

	boolean packetArrived(PacketArrivedEvent e);
}
