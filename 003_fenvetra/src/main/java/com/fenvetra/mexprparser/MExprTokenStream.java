package com.fenvetra.mexprparser;

import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

/**
 * The tokens of a lexer as the token list holds them: each gets its index in the list, line
 * breaks inside brackets, braces and parentheses are dropped (the next token is marked instead),
 * so a NEWLINE token stands where it may end a statement, and comments are kept or dropped. Bad
 * input (an open string or comment, a symbol ending in `, a stray character) comes as a
 * TOKEN_ERROR token. The nesting counts only these three kinds of group, as the source model does
 * when it lexes part of a text again; line breaks inside &lt;| |&gt; are left to the parser.
 */
public class MExprTokenStream implements TokenStream {

	MExprANTLRLexer fLexer;
	boolean fKeepComments;
	boolean fTokenWarnings;
	int fNextIndex;
	int fNestingLevel;
	boolean fNewlineSeen;

	/**
	 * @param keepComments whether COMMENT tokens are handed out
	 */
	public MExprTokenStream(MExprANTLRLexer lexer, boolean keepComments) {
		this(lexer, keepComments, 0, 0);
	}

	/**
	 * A stream that continues a token list: the first token gets the index startIndex, and the
	 * lexer starts inside nestingLevel open brackets.
	 */
	public MExprTokenStream(MExprANTLRLexer lexer, boolean keepComments, int startIndex,
			int nestingLevel) {
		fLexer = lexer;
		fKeepComments = keepComments;
		fNextIndex = startIndex;
		fNestingLevel = nestingLevel;
	}

	/**
	 * When on, a token right after a line break inside brackets is marked, so the parser can warn
	 * where it reads the line break as a multiplication (type 17).
	 */
	public void setTokenWarnings(boolean warnings) {
		fTokenWarnings = warnings;
	}

	/**
	 * The number of brackets, braces and parentheses open after the last token handed out.
	 */
	public int getNestingLevel() {
		return fNestingLevel;
	}

	public Token nextToken() throws TokenStreamException {
		while (true) {
			MExprToken tok = (MExprToken) fLexer.nextToken();
			switch (tok.getType()) {
			case MExprANTLRLexer.NEWLINE:
				// At top level a line break is handed out, because it may end a statement. Inside
				// a group it is only remembered for the next token.
				if (fNestingLevel > 0) {
					fNewlineSeen = true;
					continue;
				}
				break;
			case MExprANTLRLexer.COMMENT:
				if (!fKeepComments) {
					continue;
				}
				break;
			case MExprANTLRLexer.LPAREN:
			case MExprANTLRLexer.LBRACKET:
			case MExprANTLRLexer.LBRACE:
				fNestingLevel++;
				break;
			case MExprANTLRLexer.RPAREN:
			case MExprANTLRLexer.RBRACKET:
			case MExprANTLRLexer.RBRACE:
				// The three kinds share one count, so a ']' also closes a '('. An unmatched closer
				// leaves the level at 0, so later top-level line breaks are still handed out.
				if (fNestingLevel > 0) {
					fNestingLevel--;
				}
				break;
			default:
				break;
			}
			// A comment neither takes nor clears the mark, so a line break before a comment
			// carries over to the token after it.
			if (tok.getType() != MExprANTLRLexer.COMMENT) {
				// With warnings off the mark is never set, but fNewlineSeen is still cleared.
				tok.fNewlineBefore = fNewlineSeen && fTokenWarnings;
				fNewlineSeen = false;
			}
			// Only tokens handed out take an index, so indexes match positions in the caller's
			// list.
			tok.setTokenIndex(fNextIndex++);
			return tok;
		}
	}

	/**
	 * An end of file token at the lexer's position, with the next index; it ends a token list
	 * that the lexer could not finish.
	 */
	public MExprToken makeEOFToken() {
		// The token is empty: start and end are both the lexer's position.
		int pos = fLexer.getCharPosition();
		MExprToken tok = new MExprToken(MExprANTLRLexer.EOF, "", pos, pos);
		tok.setTokenIndex(fNextIndex++);
		return tok;
	}
}
