package com.fenvetra.mexprparser;

import antlr.TokenStreamException;

import com.fenvetra.mexpr.IMExprToken;
import com.fenvetra.mexpr.MExpr;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses Mathematica text into an <code>MExpr</code> whose nodes carry character offsets into
 * the text. After each parse, <code>isParseError</code> tells whether it had syntax errors
 * (warnings do not count) and <code>getCharPosition</code> where the first one is.
 */
public class MExprParser {

	boolean fTokenWarnings;
	boolean fParseError;
	boolean fRecognitionError;
	int fCharPosition;

	public MExprParser() {
		this(true);
	}

	/**
	 * @param tokenWarnings whether line breaks read as a multiplication are looked for; they are
	 *        warnings, which <code>isParseError</code> does not count
	 */
	public MExprParser(boolean tokenWarnings) {
		fTokenWarnings = tokenWarnings;
	}

	/**
	 * Parses the whole input: nothing gives <code>MExpr.NULLexpr</code>, one expression gives
	 * it, several give Package[...]. The tree is built even for input with syntax errors; null
	 * only if the input could not be read.
	 */
	public MExpr generate(Reader input) {
		return parse(input, false);
	}

	public MExpr generate(String input) {
		return generate(new StringReader(input));
	}

	/**
	 * Parses the first expression of the input and leaves the rest; null if it has a syntax
	 * error. Its <code>getCharEnd</code> tells where it ends.
	 */
	public MExpr generateSingle(String input) {
		MExpr e = parse(new StringReader(input), true);
		// A syntax error gives null here even though a tree was built; generate would return that
		// tree.
		if (e == null || fParseError) {
			return null;
		}
		return e;
	}

	MExpr parse(Reader input, final boolean single) {
		// All three fields are reset here, so after reuse they describe only this parse.
		fParseError = false;
		fRecognitionError = false;
		fCharPosition = -1;
		MExprANTLRLexer lexer = new MExprANTLRLexer(input);
		MExprTokenStream stream = new MExprTokenStream(lexer, false);
		stream.setTokenWarnings(fTokenWarnings);
		List tokens = new ArrayList();
		try {
			while (true) {
				MExprToken tok = (MExprToken) stream.nextToken();
				if (single && tok.getType() == MExprANTLRLexer.TOKEN_ERROR) {
					// the text after the first expression need not be Mathematica
					tokens.add(stream.makeEOFToken());
					break;
				}
				tokens.add(tok);
				if (tok.getType() == MExprANTLRLexer.EOF) {
					break;
				}
			}
		} catch (TokenStreamException e) {
			// A lexer failure gives no tree, and fCharPosition stays -1.
			fParseError = true;
			return null;
		}
		TokenStreamToListAdapter adapter = new TokenStreamToListAdapter(tokens);
		MExprANTLRParser parser = new MExprANTLRParser(adapter);
		parser.fCharPositions = true;
		ErrorListener listener = new ErrorListener() {
			public void errorHappened(String msg, String tokenText, int type,
					IMExprToken startToken, IMExprToken endToken) {
				// Types 16 and 17 never set fParseError. Once it is set, later errors are ignored,
				// so the fields keep the first error.
				if (type == 16 || type == 17 || fParseError) {
					return;
				}
				fParseError = true;
				// An error without a start token has no place in the input: recognitionError is
				// false and the position is -1.
				fRecognitionError = startToken != null;
				fCharPosition = (startToken != null) ? startToken.getCharStart() : -1;
			}

			public void seriousParseError(String msg) {
			}
		};
		parser.setErrorListener(listener);
		// The adapter reports TOKEN_ERROR tokens through this same listener, so a bad token can be
		// the first error, at its own offset.
		adapter.setErrorListener(listener);
		try {
			return single ? parser.firstexpr() : parser.topexpr();
		} catch (TokenStreamException e) {
			fParseError = true;
			return null;
		}
	}

	/**
	 * True if the last parse had a syntax error.
	 */
	public boolean isParseError() {
		return fParseError;
	}

	/**
	 * True if the last parse error was found at a place in the input, given by
	 * <code>getCharPosition</code>.
	 */
	public boolean recognitionError() {
		return fRecognitionError;
	}

	/**
	 * The character offset of the first syntax error of the last parse, or -1.
	 */
	public int getCharPosition() {
		return fCharPosition;
	}
}
