// Stand-in for the kernel-link library: Reader, the thread that serves a link on which Java was
// installed. The stand-in has no Java functions to offer, so each call from the other end is
// answered with $Failed; the thread ends when the link closes.
package com.fenvetra.jlink;

public class Reader {

	/**
	 * Starts the reader thread for the link (a daemon). It holds the link only while it answers a
	 * packet, so other threads can use the link between calls if they hold it (synchronized) for
	 * their whole exchange. Both flags are taken for the callers' sake: the stand-in's reader
	 * always stops when the link ends and never needs to poll.
	 */
	public static Thread startReader(final KernelLink link, boolean quitWhenLinkEnds, boolean alwaysPoll) {
		Thread t = new Thread("Reader " + link.name()) {
			public void run() {
				NativeLink ml = (NativeLink) link;
				try {
					while (true) {
						ml.waitForPacket();
						synchronized (link) {
							if (!ml.packetReady())
								continue;
							int pkt = ml.nextPacket();
							ml.newPacket();
							if (pkt == NativeLink.CALLPKT) {
								link.putFunction("ReturnPacket", 1);
								link.put(new Expr(Expr.SYMBOL, "$Failed"));
								link.endPacket();
							}
						}
					}
				} catch (MathLinkException e) {
					// the link has ended
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}
}
