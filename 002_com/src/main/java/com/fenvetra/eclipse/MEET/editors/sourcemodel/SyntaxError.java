/*
 * Holds one parser diagnostic: a numeric error type, the character range it covers and the token
 * text involved. The constructor turns the type into a short title and a long message once. The
 * getters then return those stored strings. Types 16 and 17 count as warnings and every other type
 * as an error.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

public class SyntaxError {

	//! the type of the token which caused the error
	private int type_;
	
	//! the character in the buffer of the character.
	private int charStart_;

	//! the character in the buffer after the token
	private int charEnd_;

	//! the description of the token
	private String text_;

	//! the long description of the error
	private String longText_;

	//! the text of the token
	private String tokenText_;
	
	/**
	 * This property is used when showing a long description
	 */
	public static final String LONG_TEXT = "com.fenvetra.eclipse.LONG_TEXT";
	
	/**
	 * The texts are built from type and tokenText, so both are assigned before the two text
	 * builders run.
	 */
	public SyntaxError(String desc, String tokenText, int type, int charStart, int charEnd) {
		charStart_ = charStart;
		charEnd_ = charEnd;
		type_ = type;
		tokenText_ = tokenText;
		// A subclass that overrides getShortText is called here before its own constructor body
		// has run.
		text_ = getShortText();
		longText_ = getLongTextImpl();
    }
    
	public String getShortText () {
		String text = null;
		
		// Types 5 and 6 share one title, and their long messages tell them apart.
		switch(type_) {
		case 0: text = "Syntax error"; break;
		case 1: text = "Argument missing on left"; break;
		case 2: text = "Argument missing on right"; break;
		case 3: text = "Illegal position for a comma"; break;
		case 4: text = "Illegal position for a brace"; break;
		case 5: text = "Illegal position for a bracket"; break;
		case 6: text = "Illegal position for a bracket"; break;
		case 7: text = "Illegal position for a parenthesis"; break;
		case 8: text = "Unterminated bracket"; break;
		case 9: text = "Missing open brace"; break;
		case 10: text = "Missing open parenthesis"; break;
		case 11: text = "Token error"; break;
		case 12: text = "Unterminated brace"; break;
		case 13: text = "Unterminated parenthesis"; break;
		case 14: text = "Missing open bracket"; break;
		case 15: text = "Empty parenthesis are not allowed"; break;
		case 16: text = "Comma with no adjacent expression"; break;
		case 17: text = "Newline interpreted as multiplication"; break;
		// Any type outside 0 to 17 falls back to the generic title; for example, type 42 gives
		// "Syntax error".
		default: text = "Syntax error"; break;
		}
		return text;
		
	}
	
	String getLongTextImpl () {
		String text = null;

		switch(type_) {
		// Types 1 and 2 quote the token, so type 1 with token "+" gives "Syntax error: insert an
		// argument before +.".
		case 1: text = new StringBuilder(": insert an argument before ").append(tokenText_).append(".").toString(); break;
		case 2: text = new StringBuilder(": insert an argument after ").append(tokenText_).append(".").toString(); break;
		case 3: text = ": an expression cannot start with a comma."; break;
		case 4: text = ": this brace is missing an opening {."; break;
		case 5: text = ": an expression cannot start with a [."; break;
		case 6: text = ": this bracket is missing it's opening name[."; break;
		case 7: text = ": this parenthesis is missing an opening (."; break;
		case 8: text = ": this bracket is missing a closing ]."; break;
		case 9: text = ": this brace is missing a closing }."; break;
		case 10: text = ": this parenthesis is missing a closing )."; break;
		case 11: 
			// For a token error the message depends on the token's shape: an opening comment
			// marker, a leading quote, or a trailing backquote.
			if(tokenText_.startsWith("(*")) 
				text = ": the comment is missing a terminating *)."; 
			else if(tokenText_.startsWith("\"")) {
				text = ": the string is missing a terminating \".";
			}
			else if(tokenText_.endsWith("`"))
				text = ": the symbol cannot end with `.";
			else 
				text = ": token error."; 
			break;
		case 12: text = ": this brace is missing a closing }."; break;
		case 13: text = ": this parenthesis is missing a closing )."; break;
		case 14: text = ":: this brace is missing a closing }."; break;
		case 15: text = ": empty parenthesis are not allowed."; break;
		case 16: text = ": comma encountered with no adjacent expression; the expression will be treated as Null."; break;
		case 17: text = ": newline character interpreted as multiplication."; break;
		default: text = "."; break;
		}
		// Each branch yields a suffix beginning with a colon, or just ".", so an unknown type
		// produces "Syntax error.".
		text = new StringBuilder("Syntax error").append(text).toString();
		return text;
		
	}
	
	public boolean isWarning() {
		// Only these two types are warnings; VariableError overrides this to report a warning in
		// every case.
		if(type_ == 16 || type_ == 17) return true;
		return false;
	}
	
	public int getCharEnd() {
		return charEnd_;
	}

	public int getCharStart() {
		return charStart_;
	}
	public String getDescription() {
		return text_;
	}
	public int getType() {
		return type_;
	}
	public String getLongText() {
		return longText_;
	}
}
