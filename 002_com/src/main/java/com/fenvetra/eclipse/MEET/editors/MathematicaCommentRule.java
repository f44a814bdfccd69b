package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class MathematicaCommentRule implements IRule {
	private IToken comment_;
	private IToken defaultToken_;
	
	public MathematicaCommentRule(IToken comment) {
		comment_ = comment;
	}

	/**
	 * Checks for a "(*" at the current position. If found, consumes the comment up to and including
	 * its "*)" (or up to EOF) and returns the comment token; otherwise unreads any consumed
	 * characters and returns Token.UNDEFINED.
	 */
	public IToken evaluate(ICharacterScanner scanner) {
		// a "(*" at the current position starts a comment, which runs to the next "*)"
		int tempRead = scanner.read();
		if(tempRead == '(') {
			tempRead = scanner.read();
			if(tempRead == '*') {
				int previous = 0;
				tempRead = scanner.read();
				while( !(previous == '*' && tempRead == ')') && tempRead != ICharacterScanner.EOF) {
					previous = tempRead;
					tempRead = scanner.read();
				}
				if(tempRead == ICharacterScanner.EOF) {
					scanner.unread();
				}
				return comment_;
			}
			scanner.unread();
		} 
		scanner.unread();
		return Token.UNDEFINED;
	}

}
