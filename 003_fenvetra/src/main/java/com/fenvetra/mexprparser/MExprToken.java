package com.fenvetra.mexprparser;

import antlr.CommonToken;

import com.fenvetra.mexpr.IMExprToken;

/**
 * A token of Mathematica source: its type (the constants of <code>MExprANTLRLexer</code>), its
 * text, the offsets of its first and last character (the end is inclusive) and its index in the
 * token list.
 */
public class MExprToken extends CommonToken implements IMExprToken {

	int fCharStart;
	int fCharEnd;
	int fTokenIndex;

	/**
	 * Set when a line break inside brackets came right before this token; such line breaks
	 * are not handed out as tokens of their own.
	 */
	boolean fNewlineBefore;

	public MExprToken() {
	}

	/**
	 * charEnd is inclusive, so a one-character token at offset 7 has charStart 7 and charEnd 7.
	 */
	public MExprToken(int type, String text, int charStart, int charEnd) {
		super(type, text);
		fCharStart = charStart;
		fCharEnd = charEnd;
	}

	public int getCharStart() {
		return fCharStart;
	}

	public int getCharEnd() {
		return fCharEnd;
	}

	public int getTokenIndex() {
		return fTokenIndex;
	}

	public void setTokenIndex(int index) {
		fTokenIndex = index;
	}

	/**
	 * Moves the token by fixLen characters and fixIndex places in the token list, after an edit
	 * before it.
	 */
	public void fixTokenPosition(int fixLen, int fixIndex) {
		// Offsets and index move together. A token at 10..12 with index 4, moved by fixLen 3 and
		// fixIndex 1, ends up at 13..15 with index 5.
		fCharStart += fixLen;
		fCharEnd += fixLen;
		fTokenIndex += fixIndex;
	}
}
