package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Matches Mathematica comments, including nested ones, tracking nesting depth with a small state
 * machine.
 */
public class CommentRule implements IPredicateRule {
	
	IToken fComment;
	
	// reverse engg comment start state
	
	// normal state
	int lNormal = 0;
	// we've seen an open-paren
	int lParen = 1;
	// we've seen a star (well, possibly a closing comment...)
	int lStar = 2;
	
	CommentRule( IToken token ) {
		fComment = token;
	}
	
	public IToken evaluate(ICharacterScanner scanner, boolean resume) {
		// Resuming inside a comment is not supported; scanning always restarts at an opening
		// delimiter.
		return evaluate( scanner );
	}

	public IToken getSuccessToken() {
		return fComment;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int depth = 0;
		int c;

		// we should start by seeing a paren
		c = scanner.read();
		if( c != '(' )
		{
			scanner.unread();
			return Token.UNDEFINED;
		}

		// now a star
		c = scanner.read();
		if( c != '*' )
		{
			// Both characters read are pushed back so the scanner returns to where it started.
			scanner.unread();
			scanner.unread();
			return Token.UNDEFINED;
		}

		/*
		 *  Eat up the open-comment
		 */
		depth++;

		c = scanner.read();

		int mode = lNormal;
		
		while (c != ICharacterScanner.EOF) {
			switch( c )
			{
				case '*':
					if( mode == lParen )
					{
						// A nested opening delimiter raises the depth; for example "(* (* *) *)"
						// ends only after the second closing.
						depth++;
						mode = lNormal;
					}
					else
					{
						mode = lStar;
					}
					break;
				case '(':
					mode = lParen;
					break;
				case ')':
					if( mode == lStar )
					{
						// Only a star directly before a closing paren closes a level.
						depth--;
					}
					mode = lNormal;
					break;
				default:
					mode = lNormal;
					break;
			}
			if( depth == 0 ) 
			{
				return fComment;
			}
			c = scanner.read();
		}

		/*
		 *  File is exhausted -- we'll take what we've got as
		 *  a comment
		 */

		return fComment;
	}

}
