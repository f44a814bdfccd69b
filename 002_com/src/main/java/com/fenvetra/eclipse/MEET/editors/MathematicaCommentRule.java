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
	 * Consumes characters until it finds '(' , '*' or EOF. Only when a "(*" follows is the comment
	 * token returned, and Token.UNDEFINED is returned otherwise, without unreading any consumed
	 * characters.
	 */
	public IToken evaluate(ICharacterScanner scanner) {
		// skip ahead to the next '(' or '*'; a "(*" there starts a comment
		int tempRead = scanner.read();
		while( !(tempRead == '(' || tempRead == '*' || tempRead == ICharacterScanner.EOF)) {
			tempRead = scanner.read();
		}
		if(tempRead == '(') {
			tempRead = scanner.read();
			if(tempRead == '*') {
				return comment_;
			}
		} 
		return Token.UNDEFINED;
	}

}
