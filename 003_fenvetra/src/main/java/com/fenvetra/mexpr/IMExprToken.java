package com.fenvetra.mexpr;

/**
 * A token of Mathematica source as the lexer hands it out: its type, text, character range
 * (inclusive end) and its index in the token list.
 */
public interface IMExprToken {

	public int getType();

	public String getText();

	public int getCharStart();

	/**
	 * Inclusive: a one-character token has getCharEnd equal to getCharStart.
	 */
	public int getCharEnd();

	public int getTokenIndex();

	/**
	 * Moves the token by fixLen characters and fixIndex places in the token list, after an edit
	 * before it.
	 */
	public void fixTokenPosition(int fixLen, int fixIndex);
}
