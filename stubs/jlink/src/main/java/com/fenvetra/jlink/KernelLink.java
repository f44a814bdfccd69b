// Stand-in for the kernel-link library: KernelLink, a link to a kernel (or front end) with the
// packet loop on top: evaluate, then waitForAnswer or discardAnswer, then read the answer.
package com.fenvetra.jlink;

public interface KernelLink {

	String name();

	/** Waits up to timeoutMillis (no limit if 0 or less) for the other end. */
	void connect(long timeoutMillis) throws MathLinkException;

	void close();

	void putFunction(String head, int argCount) throws MathLinkException;

	void put(String s) throws MathLinkException;

	void put(Expr e) throws MathLinkException;

	void putReference(Object obj) throws MathLinkException;

	void endPacket() throws MathLinkException;

	void putMessage(int msg) throws MathLinkException;

	void terminateKernel();

	void evaluate(String input) throws MathLinkException;

	void evaluate(Expr e) throws MathLinkException;

	/** The answer as text in input form, or null if there was none. */
	String evaluateToInputForm(String input, int pageWidth);

	/** The answer as text in output form (strings without quotes), or null if there was none. */
	String evaluateToOutputForm(String input, int pageWidth);

	int waitForAnswer() throws MathLinkException;

	void discardAnswer() throws MathLinkException;

	int getType() throws MathLinkException;

	Expr getExpr() throws MathLinkException;

	String getString() throws MathLinkException;

	String getSymbol() throws MathLinkException;

	int getInteger() throws MathLinkException;

	double getDouble() throws MathLinkException;

	String[] getStringArray1() throws MathLinkException;

	Object getObject() throws MathLinkException;
}
