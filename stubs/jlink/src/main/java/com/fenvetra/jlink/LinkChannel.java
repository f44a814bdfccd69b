// Stand-in for the kernel-link library: the pipe under a link. Both ends live in this process; a
// listening end is found by its name, a launched end gets the stand-in host on its other side.
package com.fenvetra.jlink;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class LinkChannel {

	static final int CLOSED_ERROR = 11;
	static final int CONNECT_ERROR = 1004;

	private static final Object CLOSED = new Object();
	private static final Map listening = new HashMap();	// name -> LinkChannel
	private static int count = 0;

	final String name;
	private final BlockingQueue[] queues = { new LinkedBlockingQueue(), new LinkedBlockingQueue() };
	private boolean connected;
	private boolean closed;

	private LinkChannel(String name) {
		this.name = name;
	}

	/**
	 * Opens side 0 of a new channel that waits under the given name (or a made-up one) for
	 * another end to connect.
	 */
	static End listen(String name) throws MathLinkException {
		synchronized (listening) {
			if (name == null)
				name = "link" + (++count);
			if (listening.containsKey(name))
				throw new MathLinkException(CONNECT_ERROR, "A link is already listening as " + name);
			LinkChannel ch = new LinkChannel(name);
			listening.put(name, ch);
			return ch.new End(0);
		}
	}

	static End connect(String name) throws MathLinkException {
		LinkChannel ch;
		synchronized (listening) {
			ch = (LinkChannel) listening.remove(name);
		}
		if (ch == null)
			throw new MathLinkException(CONNECT_ERROR, "No link is listening as " + name);
		synchronized (ch) {
			ch.connected = true;
			ch.notifyAll();
		}
		return ch.new End(1);
	}

	/**
	 * Starts the stand-in host on side 1 of a new channel; nothing named by the launch name is run.
	 */
	static End launch(String name) {
		LinkChannel ch = new LinkChannel(name);
		ch.connected = true;
		Thread host = new Thread(new StandInHost(ch.new End(1)), "Stand-in host " + name);
		host.setDaemon(true);
		host.start();
		return ch.new End(0);
	}

	class End {

		private final int side;

		End(int side) {
			this.side = side;
		}

		String name() {
			return name;
		}

		/**
		 * Waits until the other end is there; a timeout of 0 or less waits as long as it takes.
		 */
		void connect(long timeoutMillis) throws MathLinkException {
			long deadline = System.currentTimeMillis() + timeoutMillis;
			synchronized (LinkChannel.this) {
				while (!connected && !closed) {
					long wait = timeoutMillis > 0 ? deadline - System.currentTimeMillis() : 0;
					if (timeoutMillis > 0 && wait <= 0)
						throw new MathLinkException(CONNECT_ERROR, "Nothing connected to link " + name);
					try {
						LinkChannel.this.wait(wait);
					} catch (InterruptedException e) {
						throw new MathLinkException(CONNECT_ERROR, "Interrupted while connecting " + name);
					}
				}
				if (closed)
					throw new MathLinkException(CLOSED_ERROR, "Link " + name + " is closed");
			}
		}

		/**
		 * Sends a packet or a message (an Integer) to the other end; it waits there, even before
		 * that end has connected.
		 */
		void send(Object item) throws MathLinkException {
			synchronized (LinkChannel.this) {
				if (closed)
					throw new MathLinkException(CLOSED_ERROR, "Link " + name + " is closed");
				queues[1 - side].add(item);
				LinkChannel.this.notifyAll();
			}
		}

		boolean ready() {
			return !queues[side].isEmpty();
		}

		/**
		 * Waits until something has come from the other end (or the link has closed), reading
		 * nothing.
		 */
		void waitReady() throws MathLinkException {
			synchronized (LinkChannel.this) {
				while (queues[side].isEmpty()) {
					try {
						LinkChannel.this.wait();
					} catch (InterruptedException e) {
						throw new MathLinkException(CLOSED_ERROR, "Interrupted while reading link " + name);
					}
				}
			}
		}

		/**
		 * The next packet or message from the other end, waiting for it.
		 */
		Object take() throws MathLinkException {
			Object item;
			try {
				item = queues[side].take();
			} catch (InterruptedException e) {
				throw new MathLinkException(CLOSED_ERROR, "Interrupted while reading link " + name);
			}
			if (item == CLOSED) {
				queues[side].add(CLOSED);	// later reads fail too
				throw new MathLinkException(CLOSED_ERROR, "Link " + name + " is closed");
			}
			return item;
		}

		void close() {
			synchronized (listening) {
				if (listening.get(name) == LinkChannel.this)
					listening.remove(name);
			}
			synchronized (LinkChannel.this) {
				if (closed)
					return;
				closed = true;
				queues[0].add(CLOSED);
				queues[1].add(CLOSED);
				LinkChannel.this.notifyAll();
			}
		}
	}
}
