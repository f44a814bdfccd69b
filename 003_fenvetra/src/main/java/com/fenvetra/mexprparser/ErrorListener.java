package com.fenvetra.mexprparser;

import com.fenvetra.mexpr.IMExprToken;

/**
 * Receives the syntax errors and warnings that the parser finds.
 */
public interface ErrorListener {

	/**
	 * A syntax error or warning.
	 * 
	 * @param msg a description for logs
	 * @param tokenText the text of the token at fault, or null
	 * @param type the kind of error, as <code>SyntaxError</code> numbers them (16 and 17 are
	 *        warnings)
	 * @param startToken the first token of the faulty range, or null
	 * @param endToken the last token of the faulty range, or null for a range of one token
	 */
	public void errorHappened(String msg, String tokenText, int type, IMExprToken startToken,
			IMExprToken endToken);

	/**
	 * The parser gave up on part of the input, as when brackets nest deeper than the limit.
	 */
	public void seriousParseError(String msg);
}
