// Stand-in for the kernel-link library: NativeLink, one end of a link. Expressions are put piece by
// piece and go to the other end as one packet at endPacket; packets are read one at a time, their
// contents item by item. The link's handle is kept in the field link.
//
// Link modes (-linkmode): listen (waits under -linkname, or a made-up name, for a connect),
// connect (joins the link listening under -linkname in this process) and launch (the other end is
// the stand-in host, see StandInHost; the program named by -linkname is not run). -linkprotocol,
// -linkhost and -linkoptions are accepted and have no effect.
package com.fenvetra.jlink;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeLink {

	static final int ILLEGALPKT = 0;
	static final int RETURNPKT = 3;
	static final int RETURNTEXTPKT = 4;
	static final int CALLPKT = 7;
	static final int INPUTNAMEPKT = 8;
	static final int EVALUATEPKT = 13;
	static final int ENTERTEXTPKT = 14;
	private static final String[] PACKETS = { "ReturnPacket", "ReturnTextPacket", "CallPacket",
		"InputNamePacket", "EvaluatePacket", "EnterTextPacket" };
	private static final int[] PACKET_CODES = { RETURNPKT, RETURNTEXTPKT, CALLPKT, INPUTNAMEPKT,
		EVALUATEPKT, ENTERTEXTPKT };

	static final int MLTKFUNC = 70;
	static final int MLTKINT = 43;
	static final int MLTKREAL = 42;
	static final int MLTKSTR = 34;
	static final int MLTKSYM = 35;

	static final int TERMINATE_MESSAGE = 1;
	private static final int PROTOCOL_ERROR = 1;

	private static final Map handles = new ConcurrentHashMap();	// Long -> LinkChannel.End
	private static long lastHandle = 0;

	/** Handle of the open link, 0 when none is open. */
	protected long link;

	private final LinkedList building = new LinkedList();	// Object[] {head, argc, LinkedList args}
	private final LinkedList complete = new LinkedList();	// finished expressions of the packet
	private final LinkedList pending = new LinkedList();	// unread items of the current packet
	int lastPacketSent = ILLEGALPKT;

	public NativeLink() {
	}

	/**
	 * Opens a link from its arguments and returns its handle, or 0 with the reason in errMsg[0].
	 */
	protected long MLOpen(int argc, String[] argv, String[] errMsg) {
		String[] args = new String[argc];
		System.arraycopy(argv, 0, args, 0, argc);
		String mode = Utils.argValue(args, "-linkmode");
		String name = Utils.argValue(args, "-linkname");
		LinkChannel.End end;
		try {
			if ("listen".equalsIgnoreCase(mode))
				end = LinkChannel.listen(name);
			else if ("connect".equalsIgnoreCase(mode) && name != null)
				end = LinkChannel.connect(name);
			else if ("launch".equalsIgnoreCase(mode))
				end = LinkChannel.launch(name == null ? "" : name);
			else {
				errMsg[0] = "Link arguments need -linkmode listen, launch, or connect with -linkname";
				return 0;
			}
		} catch (MathLinkException e) {
			errMsg[0] = e.getMessage();
			return 0;
		}
		synchronized (handles) {
			long handle = ++lastHandle;
			handles.put(Long.valueOf(handle), end);
			return handle;
		}
	}

	protected long MLOpenString(String cmdLine, String[] errMsg) {
		String[] argv = Utils.splitArgs(cmdLine);
		return MLOpen(argv.length, argv, errMsg);
	}

	private LinkChannel.End end() throws MathLinkException {
		LinkChannel.End end = (LinkChannel.End) handles.get(Long.valueOf(link));
		if (end == null)
			throw new MathLinkException(LinkChannel.CLOSED_ERROR, "The link is not open");
		return end;
	}

	public String name() {
		LinkChannel.End end = (LinkChannel.End) handles.get(Long.valueOf(link));
		return (end == null) ? null : end.name();
	}

	public void connect(long timeoutMillis) throws MathLinkException {
		end().connect(timeoutMillis);
	}

	public void close() {
		LinkChannel.End end = (LinkChannel.End) handles.remove(Long.valueOf(link));
		if (end != null)
			end.close();
	}

	// Putting

	public synchronized void putFunction(String head, int argCount) throws MathLinkException {
		building.addLast(new Object[] { new Expr(Expr.SYMBOL, head), Integer.valueOf(argCount), new LinkedList() });
		finishFunctions();
	}

	public void put(String s) throws MathLinkException {
		put(new Expr(s));
	}

	public synchronized void put(Expr e) throws MathLinkException {
		if (building.isEmpty()) {
			complete.addLast(e);
			return;
		}
		((LinkedList) ((Object[]) building.getLast())[2]).addLast(e);
		finishFunctions();
	}

	/**
	 * Closes every function under construction that has all its arguments.
	 */
	private void finishFunctions() throws MathLinkException {
		while (!building.isEmpty()) {
			Object[] f = (Object[]) building.getLast();
			LinkedList args = (LinkedList) f[2];
			if (args.size() < ((Integer) f[1]).intValue())
				return;
			building.removeLast();
			put(new Expr((Expr) f[0], (Expr[]) args.toArray(new Expr[args.size()])));
		}
	}

	public synchronized void endPacket() throws MathLinkException {
		if (!building.isEmpty()) {
			building.clear();
			complete.clear();
			throw new MathLinkException(PROTOCOL_ERROR, "endPacket before the expression was complete");
		}
		while (!complete.isEmpty()) {
			Expr packet = (Expr) complete.removeFirst();
			lastPacketSent = packetCode(packet);
			end().send(packet);
		}
	}

	/**
	 * Sends an out-of-band message; 1 asks the program at the other end to stop.
	 */
	public void putMessage(int msg) throws MathLinkException {
		end().send(Integer.valueOf(msg));
	}

	// Reading

	static int packetCode(Expr packet) {
		String head = packet.head().toString();
		for (int i = 0; packet.length() > 0 && i < PACKETS.length; i++)
			if (PACKETS[i].equals(head))
				return PACKET_CODES[i];
		return ILLEGALPKT;
	}

	/**
	 * Reads the next packet and returns its type; its contents are then read item by item. An
	 * expression that is no packet is read as a whole.
	 */
	synchronized int nextPacket() throws MathLinkException {
		pending.clear();
		Expr packet = takeExpr();
		int code = packetCode(packet);
		if (code == ILLEGALPKT)
			pending.addLast(packet);
		else
			for (int i = 1; i <= packet.length(); i++)
				pending.addLast(packet.part(i));
		return code;
	}

	/**
	 * Waits, without holding the link, until something can be read.
	 */
	void waitForPacket() throws MathLinkException {
		end().waitReady();
	}

	synchronized boolean packetReady() throws MathLinkException {
		return !pending.isEmpty() || end().ready();
	}

	synchronized void newPacket() {
		pending.clear();
	}

	private Expr takeExpr() throws MathLinkException {
		while (true) {
			Object item = end().take();
			if (item instanceof Expr)
				return (Expr) item;
			// messages from the other end are not acted on here
		}
	}

	private synchronized Expr peek() throws MathLinkException {
		if (pending.isEmpty())
			pending.addLast(takeExpr());
		return (Expr) pending.getFirst();
	}

	public synchronized Expr getExpr() throws MathLinkException {
		peek();
		return (Expr) pending.removeFirst();
	}

	public int getType() throws MathLinkException {
		Expr e = peek();
		if (e.integerQ())
			return MLTKINT;
		if (e.realQ())
			return MLTKREAL;
		if (e.stringQ())
			return MLTKSTR;
		if (e.symbolQ())
			return MLTKSYM;
		return MLTKFUNC;
	}

	private synchronized Expr getAtom(int type) throws MathLinkException {
		if (getType() != type)
			throw new MathLinkException(PROTOCOL_ERROR, "Expected token type " + type + ", got " + peek());
		return getExpr();
	}

	public String getString() throws MathLinkException {
		return getAtom(MLTKSTR).atomText();
	}

	public String getSymbol() throws MathLinkException {
		return getAtom(MLTKSYM).atomText();
	}

	public int getInteger() throws MathLinkException {
		return (int) Long.parseLong(getAtom(MLTKINT).atomText());
	}

	public double getDouble() throws MathLinkException {
		Expr e = peek();
		return Double.parseDouble(getAtom(e.integerQ() ? MLTKINT : MLTKREAL).atomText());
	}

	public synchronized String[] getStringArray1() throws MathLinkException {
		Expr e = peek();
		String[] result = new String[e.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = e.part(i + 1).stringQ() ? e.part(i + 1).atomText() : null;
		if (!e.listQ() || Arrays.asList(result).contains(null))
			throw new MathLinkException(PROTOCOL_ERROR, "Expected a list of strings, got " + e);
		pending.removeFirst();
		return result;
	}
}
