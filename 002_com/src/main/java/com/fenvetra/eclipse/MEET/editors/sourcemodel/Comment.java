/*
 * Pairs a comment token with the token before it, so callers get the comment's character span, its
 * text and the offset where the preceding code ends.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import com.fenvetra.mexpr.IMExprToken;

public class Comment {

	private IMExprToken token_;
	private IMExprToken lastToken_; // the previous token
	
	public Comment(IMExprToken tok, MathematicaSourceModel model, IMExprToken lastToken) {
		token_ = tok;
		lastToken_ = lastToken;
	}
	
	public int[] getSourceRange() {
		return new int[] {token_.getCharStart(), token_.getCharEnd()};
	}
	
	public String getSource() {
		return token_.getText();
	}

	public int getPreviousEnd() {
		// When there is no earlier token, offset 0 is reported.
		if (lastToken_ == null) {
			return 0;
		}
		return lastToken_.getCharEnd();
	}
}
