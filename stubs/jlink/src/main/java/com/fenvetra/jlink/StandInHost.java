// Stand-in for the kernel-link library: the program at the far end of a launched link, standing in
// for the kernel and the notebook front end. It holds no definitions: every evaluation is answered
// with the expression it was given, unevaluated. Only the system variables have values ($Version,
// $VersionNumber, $ReleaseNumber, $SystemID), naming the stand-in; text input is read (atoms,
// f[...], {...}) into the expression it writes. As the kernel side of the IDE package it connects
// the two links that MEET`SetDebuggerLinks names (see connectDebuggerLinks). As the front end it
// keeps the front-end options set on it (FrontEnd`SetOptions on FrontEndObject[...] or
// $FrontEndSession) and answers FrontEnd`Options reads of one option with {name -> value}; an
// option never set reads as {} (see frontEndOptions).
package com.fenvetra.jlink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StandInHost implements Runnable {

	static final double VERSION_NUMBER = 13.0;
	static final String SYSTEM_ID = Utils.getSystemID()[0];
	static final String VERSION = "Stand-in kernel " + VERSION_NUMBER + " for " + SYSTEM_ID
			+ " (no definitions; answers each evaluation unevaluated)";

	private static final Map VALUES = new HashMap();	// system variable -> its value
	static {
		VALUES.put("$Version", new Expr(VERSION));
		VALUES.put("$VersionNumber", new Expr(VERSION_NUMBER));
		VALUES.put("$ReleaseNumber", new Expr(0L));
		VALUES.put("$SystemID", new Expr(SYSTEM_ID));
	}

	private final LinkChannel.End end;
	private final List ends;	// every link end of this program; all close when it quits
	private final boolean mainLoop;
	private final Map options = new HashMap();	// front-end option name -> the value set
	private int line = 1;

	StandInHost(LinkChannel.End end) {
		this(end, new ArrayList(), true);
	}

	/**
	 * A host on a further link of the same program: it answers like the main link, without the
	 * main loop's prompts.
	 */
	private StandInHost(LinkChannel.End end, List ends, boolean mainLoop) {
		this.end = end;
		this.ends = ends;
		this.mainLoop = mainLoop;
		synchronized (ends) {
			ends.add(end);
		}
	}

	/**
	 * Prompts once, as a kernel that has started, then answers packets until the link closes or
	 * the terminate message comes: EnterTextPacket with ReturnTextPacket and the next prompt,
	 * any other packet with ReturnPacket. The program quits, closing all its links, when its main
	 * link closes or any link brings the terminate message.
	 */
	public void run() {
		boolean quit = mainLoop;
		try {
			if (mainLoop)
				send("InputNamePacket", new Expr("In[" + line + "]:= "));
			while (true) {
				Object item = end.take();
				if (item instanceof Integer) {
					if (((Integer) item).intValue() == NativeLink.TERMINATE_MESSAGE) {
						quit = true;
						break;
					}
					continue;
				}
				Expr packet = (Expr) item;
				Expr contents = (packet.length() > 0) ? packet.part(1) : new Expr(Expr.SYMBOL, "Null");
				if (NativeLink.packetCode(packet) == NativeLink.ENTERTEXTPKT && contents.stringQ()) {
					Expr e = read(contents.atomText());
					e = (e == null) ? contents : evaluate(e);
					send("ReturnTextPacket", new Expr(e.stringQ() ? e.atomText() : e.toString()));
					send("InputNamePacket", new Expr("In[" + (++line) + "]:= "));
				} else {
					send("ReturnPacket", evaluate(contents));
				}
			}
		} catch (MathLinkException e) {
			// the link was closed
		} finally {
			end.close();
			if (quit) {
				Object[] all;
				synchronized (ends) {
					all = ends.toArray();
				}
				for (int i = 0; i < all.length; i++)
					((LinkChannel.End) all[i]).close();
			}
		}
	}

	private void send(String packet, Expr contents) throws MathLinkException {
		end.send(new Expr(new Expr(Expr.SYMBOL, packet), new Expr[] { contents }));
	}

	/**
	 * The system variables get their values, ToExpression["text"] becomes the expression the text
	 * writes, MEET`SetDebuggerLinks[reader, ui, ...] connects the two links and gives Null (or
	 * $Failed); everything else stays as it is.
	 */
	Expr evaluate(Expr e) {
		if (e.symbolQ() && VALUES.containsKey(e.atomText()))
			return (Expr) VALUES.get(e.atomText());
		if (e.symbolQ() || e.integerQ() || e.realQ() || e.stringQ())
			return e;
		Expr head = evaluate(e.head());
		Expr[] args = new Expr[e.length()];
		for (int i = 0; i < args.length; i++)
			args[i] = evaluate(e.part(i + 1));
		if (head.symbolQ() && head.atomText().equals("ToExpression") && args.length == 1 && args[0].stringQ()) {
			Expr read = read(args[0].atomText());
			if (read != null)
				return evaluate(read);
		}
		if (head.symbolQ() && head.atomText().equals("MEET`SetDebuggerLinks") && args.length >= 2
				&& args[0].stringQ() && args[1].stringQ())
			return connectDebuggerLinks(args[0].atomText(), args[1].atomText());
		if (head.symbolQ() && head.atomText().startsWith("FrontEnd`") && args.length == 2
				&& (args[0].toString().equals("$FrontEndSession") || args[0].head().toString().equals("FrontEndObject")))
			return frontEndOptions(head.atomText(), args[1], new Expr(head, args));
		return new Expr(head, args);
	}

	/**
	 * FrontEnd`SetOptions[fe, name -> value] keeps the value and gives Null; FrontEnd`Options[fe,
	 * name] gives {name -> value}, or {name -> {}} for an option never set. Any other call stays
	 * as it is.
	 */
	private Expr frontEndOptions(String call, Expr arg, Expr unevaluated) {
		if (call.equals("FrontEnd`SetOptions") && arg.head().toString().equals("Rule") && arg.length() == 2) {
			options.put(arg.part(1), arg.part(2));
			return new Expr(Expr.SYMBOL, "Null");
		}
		if (!call.equals("FrontEnd`Options"))
			return unevaluated;
		Expr value = options.containsKey(arg) ? (Expr) options.get(arg) : new Expr(Expr.SYM_LIST, new Expr[0]);
		return new Expr(Expr.SYM_LIST, new Expr[] { new Expr(new Expr(Expr.SYMBOL, "Rule"), new Expr[] { arg, value }) });
	}

	/**
	 * The kernel side of the links the workbench listens on: the program connects to both. Over
	 * the reader link a kernel calls Java (the stand-in makes no calls, it holds the link open);
	 * evaluations sent over the UI link are answered like those of the main link.
	 */
	private Expr connectDebuggerLinks(String readerName, String uiName) {
		try {
			LinkChannel.End reader = LinkChannel.connect(readerName);
			synchronized (ends) {
				ends.add(reader);
			}
			Thread ui = new Thread(new StandInHost(LinkChannel.connect(uiName), ends, false), "Stand-in host " + uiName);
			ui.setDaemon(true);
			ui.start();
			return new Expr(Expr.SYMBOL, "Null");
		} catch (MathLinkException e) {
			return new Expr(Expr.SYMBOL, "$Failed");
		}
	}

	/**
	 * Reads input text that is an atom, a head with arguments in brackets or a list in braces;
	 * null for any other text.
	 */
	static Expr read(String text) {
		int[] pos = { 0 };
		try {
			Expr e = readExpr(text, pos);
			skipBlanks(text, pos);
			return (pos[0] == text.length()) ? e : null;
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private static Expr readExpr(String s, int[] pos) {
		skipBlanks(s, pos);
		int start = pos[0];
		char c = s.charAt(start);
		Expr e;
		if (c == '{') {
			pos[0]++;
			e = new Expr(Expr.SYM_LIST, readArgs(s, pos, '}'));
		} else if (c == '"') {
			StringBuffer buf = new StringBuffer();
			for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++) {
				char d = s.charAt(pos[0]);
				if (d == '\\') {
					d = s.charAt(++pos[0]);
					d = (d == 'n') ? '\n' : (d == 't') ? '\t' : (d == 'r') ? '\r' : d;
				}
				buf.append(d);
			}
			pos[0]++;
			e = new Expr(buf.toString());
		} else if (Character.isDigit(c) || c == '-' || c == '.') {
			pos[0]++;
			while (pos[0] < s.length() && (Character.isDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '.'))
				pos[0]++;
			String num = s.substring(start, pos[0]);
			e = (num.indexOf('.') >= 0) ? new Expr(Double.parseDouble(num)) : new Expr(Long.parseLong(num));
		} else if (Character.isLetter(c) || c == '$' || c == '`') {
			while (pos[0] < s.length() && (Character.isLetterOrDigit(s.charAt(pos[0])) || "$`".indexOf(s.charAt(pos[0])) >= 0))
				pos[0]++;
			e = new Expr(Expr.SYMBOL, s.substring(start, pos[0]));
		} else {
			throw new IllegalArgumentException(s);
		}
		skipBlanks(s, pos);
		while (pos[0] < s.length() && s.charAt(pos[0]) == '[') {
			pos[0]++;
			e = new Expr(e, readArgs(s, pos, ']'));
			skipBlanks(s, pos);
		}
		return e;
	}

	private static Expr[] readArgs(String s, int[] pos, char close) {
		List args = new ArrayList();
		skipBlanks(s, pos);
		if (s.charAt(pos[0]) == close) {
			pos[0]++;
			return new Expr[0];
		}
		while (true) {
			args.add(readExpr(s, pos));
			char c = s.charAt(pos[0]++);
			if (c == close)
				return (Expr[]) args.toArray(new Expr[args.size()]);
			if (c != ',')
				throw new IllegalArgumentException(s);
		}
	}

	private static void skipBlanks(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
			pos[0]++;
	}
}
