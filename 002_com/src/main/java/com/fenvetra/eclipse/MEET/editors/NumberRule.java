package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/** A rule that implements Mathematica Number Highlighting
// currently not implemented:
// number+gen^^number^number*^number  mixed number** :()
// '*^' apostrophe times \^
*/


public class NumberRule implements IRule {
    
	/** The token to be returned when the rule is successful */
	private IToken number_;
	
	public NumberRule(IToken number) {
		number_ = number;
	}

	/*
	 * First call to NumRule
	 * Checks if next character is a digit or a point
	 * In every other case return undefined
	 */
	public IToken evaluate(ICharacterScanner scanner) {
		
		/*
		 * Check first  character
		 */
		
		int c = scanner.read();
		// EOF (-1) cast to char is not a digit, so end of input is rejected here too.
		if (!Character.isDigit((char)c) && c != '.') {
			scanner.unread();
			return Token.UNDEFINED;
		} else {	
			// Only a number's first part may use base form (^^) or a precision backtick.
			return mainRule(scanner, c, true,true);
		}
	}
	
	/* mainRule
	 * 
	 * NumRule checks if next character is a digit or a point
	 * continue with this Method
	 */
	public IToken mainRule(ICharacterScanner scanner,int c, boolean allowBase, boolean allowBackTick) {
		
		/*
		 * Find out if we have a dot or not
		 */
		boolean onlyDigits;
		// onlyDigits turns false once a dot is seen. Base form is then refused, so "1.5^^3" ends
		// before the '^'.
		if (c == '.') {
			onlyDigits = false;
		} else {
			onlyDigits = true;
		}
		
		while (true) {
		
			/*
			 * Set carret
			 */
			c = scanner.read();
			
			/*
			 *  The following two functions check if the next character is "*" or "^"
			 *  if so, these user defined functions are called
			 */
			
			/*
			 * Part for Exponent Form: 2*^10 means 2*10^10
			 */	
			if (c == '*') {
				// Every '*' is handed to exponent, which gives it back when no '^' follows.
				return exponent(scanner);
			}		
			
			/*
			 * Part for Base Form 2^^1101010.1
			 */
			if (c == '^' && onlyDigits && allowBase) {
				return baseForm(scanner);
			} 
			else if (c == '^')
			{
				// A single '^' after a decimal, or where base form is disabled, ends the number so
				// '^' stays an operator.
				scanner.unread();
				return number_;
			}
			
			/*
			 * Part for backticks 1.`4
			 */
			if (c == '`' && allowBackTick)
			{
				return backTick(scanner);				
			}
			
			/*
			 * Main for digit or dot
			 */
			if (c == '.') {
				onlyDigits = false;
			}
			// Any number of dots is accepted here, so "1.2.3" becomes one token. The first other
			// character is unread and left for the next rule.
			if (Character.isDigit((char)c) || (c == '.') ) {
				//Do Nothing
			} else {
				break;
			}	
		}
		scanner.unread();		
        return number_;	
	}
	
	
	/* Part for backticks 1.`4  */
	IToken backTick(ICharacterScanner scanner)
	{
		// After a backtick, digits and at most one dot are taken, as in "1.`4" or "2`3.5".
		boolean dotSeen = false;
		
		while (true) {
			int c = scanner.read();
			/*
			 * Main for digit or dot 
			 */
			if (Character.isDigit((char)c)) {
				
				//Do Nothing
			} else if (c == '.' && !dotSeen) {
				dotSeen = true; //only one point is allowed
			}else {				
				// A '*' is unread and re-parsed by mainRule with base and backtick disabled, so
				// "1`2*^3" still gets its exponent.
				scanner.unread();
				/*
				 *  Part for accuracy p1`p*10^prec 
				 */
				if (c == '*') return mainRule(scanner,c, false,false);
				
				return number_;
			}	
		} 		
	}
	
	/* Part for Exponent Form: 2*^10 means 2*10^10
	 * Function is only called if previous char was a '*'
	 * */
	IToken exponent(ICharacterScanner scanner) {
	
		int c = scanner.read();
		// For "2*x" the two unreads return 'x' and '*', so only "2" is colored.
		if (c != '^') {
			scanner.unread();
			scanner.unread(); // Attention: 2 Unread because we defined Nr.*^23 as a number
			return number_;
		}
		/*
		 * Read the character after '^'
		 */
		c = scanner.read();

		/*
		 * Check if we have another digit after '^'
		 * If there is a digit we color  2*^10 else 2*^. otherwise
		 */
		if (Character.isDigit((char)c)) {
			//do nothing
		} else {
			// No sign is accepted after "*^". For "2*^-3", the three unreads return '-', '^' and
			// '*', so only "2" is colored.
			scanner.unread();
			scanner.unread();
			scanner.unread(); // Attention: 3 Unread

			return number_;
		}
		

		while (true) {
			c = scanner.read();
			if (Character.isDigit((char)c)) {
				//do nothing
			} else {
				break;
			}
		}
		// Gives back the first non-digit after the exponent digits.
		scanner.unread();
		return number_;		
	}
	
	
	/* Checks if a character is allowed as a digit in Base Form: 0-9, a-z, A-Z */
	boolean baseFormTest(int c) {
		
		// These are the ASCII ranges '0'-'9', 'a'-'z' and 'A'-'Z'. Non-ASCII letters are rejected,
		// and digits are not checked against the base, so "2^^19" is accepted.
		if (( 48 <= c) && ( c <= 57)) return true;
		else if ((97 <= c) && (c <= 122)) return true;
		else if ((65 <= c) && (c <= 90)) return true;
		else return false;
	}
	
	/* Part for Base Form 2^^1101010.1
	 * Function is only called if previous char was a '^'
	 * */
	IToken baseForm(ICharacterScanner scanner) {
		
		int c = scanner.read();
		// For "2^3" the two unreads return '3' and '^', so "2" is colored and '^' is left for the
		// power operator.
		if (c != '^') 
		{
			scanner.unread();
			scanner.unread(); // Attention: 2 Unread because we defined atBase as a number
			return number_;
		}
		
		/*
		 * Read the character after '^^'
		 */
		c = scanner.read();
		
		/*
		 *  find remaining base char symbols 
		 *  2^^a.b or 16^^a.b now are colored 
		 *  Not done for TODO 01^^0.1
		 */
		if ((baseFormTest(c)) || (c == '.') || (c == '`')) {	
			//do nothing					
		} else {
			// The character after "^^" was not a base digit, dot or backtick. Unreading it, '^'
			// and '^' leaves "^^" uncolored.
			scanner.unread();
			scanner.unread();
			scanner.unread(); // Attention: 3 Unread
			return number_;
		}

		

		/*
		 * Every symbol 0-9, A-Z, a-z is allowed
		 */
		boolean dotSeen;
		// Tracks the single allowed dot. A second dot ends the token just before it.
		if (c == '.') {
			dotSeen = true;
		} else {
			dotSeen = false;

		}
		
		while (true) {
			/*
			 * Setze weiter
			 * Pruefe jede Stelle auf dp
			 */
			c = scanner.read();
			if (c == '.') {
				if (dotSeen) {
					scanner.unread();
					return number_;
				}		
				dotSeen = true; //only one point is allowed
			} else if ((c == '`') || (c=='*')){
				// The backtick or '*' is unread and re-read by mainRule with base form disabled,
				// so "16^^ff`3" and "2^^101*^4" carry on as one number.
				scanner.unread();
				 return mainRule(scanner, c, false, true);
			} else if (! baseFormTest(c)) {
				scanner.unread();
				return number_;
			}
			
		}
	}

}
