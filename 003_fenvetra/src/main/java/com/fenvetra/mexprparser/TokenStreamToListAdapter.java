package com.fenvetra.mexprparser;

import antlr.Token;
import antlr.TokenStream;

import java.util.List;

/**
 * Hands the tokens of a stored token list to the parser. Comments are passed over, and
 * TOKEN_ERROR tokens are reported to the error listener and passed over; after the list, EOF
 * tokens follow.
 */
public class TokenStreamToListAdapter implements TokenStream {

	List fTokens;
	int fPos;
	ErrorListener fErrorListener;

	public TokenStreamToListAdapter(List tokens) {
		fTokens = tokens;
	}

	public void setErrorListener(ErrorListener listener) {
		fErrorListener = listener;
	}

	public Token nextToken() {
		// fPos only moves forward, so the list is read once.
		while (fPos < fTokens.size()) {
			Token tok = (Token) fTokens.get(fPos++);
			int type = tok.getType();
			if (type == MExprANTLRLexer.COMMENT) {
				continue;
			}
			if (type == MExprANTLRLexer.TOKEN_ERROR) {
				if (fErrorListener != null) {
					fErrorListener.errorHappened("Token error", tok.getText(), 11,
							(MExprToken) tok, (MExprToken) tok);
				}
				continue;
			}
			return tok;
		}
		// Past the list, every call returns a new EOF, so the parser may look ahead as often as it
		// likes. An empty list gives an EOF at offset 0 with index 0.
		MExprToken eof = new MExprToken(MExprANTLRLexer.EOF, "", 0, 0);
		if (fTokens.size() > 0) {
			MExprToken last = (MExprToken) fTokens.get(fTokens.size() - 1);
			// The EOF is placed one past the last token and takes its index. A last token ending
			// at 41 gives an EOF at 42.
			eof = new MExprToken(MExprANTLRLexer.EOF, "", last.getCharEnd() + 1,
					last.getCharEnd() + 1);
			eof.setTokenIndex(last.getTokenIndex());
		}
		return eof;
	}
}
