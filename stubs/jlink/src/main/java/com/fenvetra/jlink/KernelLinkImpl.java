// Stand-in for the kernel-link library: KernelLinkImpl, the kernel link made by MathLinkFactory.
// Text to evaluate goes as EvaluatePacket[ToExpression[text]]; the answer is read back as an Expr
// and turned into text here.
package com.fenvetra.jlink;

public class KernelLinkImpl extends NativeLink implements KernelLink {

	private ObjectHandler objectHandler = new ObjectHandler();

	KernelLinkImpl(String[] argv) throws MathLinkException {
		String[] errMsg = new String[1];
		link = MLOpen(argv.length, argv, errMsg);
		if (link == 0)
			throw new MathLinkException(LinkChannel.CONNECT_ERROR, errMsg[0]);
	}

	public ObjectHandler getObjectHandler() {
		return objectHandler;
	}

	/**
	 * Links that share an object handler know each other's object references.
	 */
	public void setObjectHandler(ObjectHandler handler) {
		objectHandler = handler;
	}

	public void putReference(Object obj) throws MathLinkException {
		put(objectHandler.reference(obj));
	}

	public Object getObject() throws MathLinkException {
		Expr e = getExpr();
		Object obj = objectHandler.lookup(e);
		if (obj == null)
			throw new MathLinkException(1, "Not a reference to a Java object: " + e);
		return obj;
	}

	public void terminateKernel() {
		try {
			putMessage(TERMINATE_MESSAGE);
		} catch (MathLinkException e) {
			// already closed: nothing left to stop
		}
	}

	public synchronized void evaluate(String input) throws MathLinkException {
		putFunction("EvaluatePacket", 1);
		putFunction("ToExpression", 1);
		put(input);
		endPacket();
	}

	public synchronized void evaluate(Expr e) throws MathLinkException {
		putFunction("EvaluatePacket", 1);
		put(e);
		endPacket();
	}

	/**
	 * pageWidth is ignored here and below; the library wraps the text at that width.
	 */
	public String evaluateToInputForm(String input, int pageWidth) {
		Expr answer = evaluateToExpr(input);
		return (answer == null) ? null : answer.toString();
	}

	public String evaluateToOutputForm(String input, int pageWidth) {
		Expr answer = evaluateToExpr(input);
		if (answer == null)
			return null;
		return answer.stringQ() ? answer.atomText() : answer.toString();
	}

	private synchronized Expr evaluateToExpr(String input) {
		try {
			evaluate(input);
			if (waitForAnswer() != RETURNPKT) {
				newPacket();
				return null;
			}
			return getExpr();
		} catch (MathLinkException e) {
			return null;
		}
	}

	/**
	 * Reads packets up to the answer and returns its type: a return packet, or the input prompt
	 * that ends a main-loop exchange. Prompts are passed over while an EvaluatePacket or
	 * CallPacket waits for its ReturnPacket. The answer's contents are read next.
	 */
	public synchronized int waitForAnswer() throws MathLinkException {
		boolean wantReturnPacket = lastPacketSent == EVALUATEPKT || lastPacketSent == CALLPKT;
		while (true) {
			int pkt = nextPacket();
			if (pkt == RETURNPKT || pkt == RETURNTEXTPKT)
				return pkt;
			if (pkt == INPUTNAMEPKT && !wantReturnPacket)
				return pkt;
			// Other packets are dropped unread; the library first hands them to its packet
			// listeners.
			newPacket();
		}
	}

	/**
	 * Reads and drops the whole answer; a main-loop answer also takes the prompt that follows it.
	 */
	public synchronized void discardAnswer() throws MathLinkException {
		int pkt = waitForAnswer();
		newPacket();
		if (pkt == RETURNTEXTPKT) {
			while (nextPacket() != INPUTNAMEPKT)
				newPacket();
			newPacket();
		}
	}
}
