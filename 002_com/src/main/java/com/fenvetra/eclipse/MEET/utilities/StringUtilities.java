package com.fenvetra.eclipse.MEET.utilities;

import org.eclipse.core.runtime.IStatus;

public class StringUtilities {
	/** Filters input string.
	 * (1) The characters \n and \r are removed from the input.
	 * (2) The character \t is converted into a space. */

	public static String filterChars(String text) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch != '\n' && ch != '\r') { 
				if ( ch == '\t') {
					res.append(' ');
				} else {
					res.append(ch);
				}
			}
		}
		return res.toString();
	}


	/** Returns the input string minus any quotes.
	 * This function assumes only one quoted string in the input. */
	public static String stripQuotes(String string) {
		int start = 0;
		String res;
		String toStrip = string.trim();
		int end = toStrip.length();
		if (toStrip.startsWith("\"")) {
			// The string starts with a quote, so indexOf returns 0 and start becomes 1.
			start = toStrip.indexOf('"') + 1; //Strip the quote
		}
		if (toStrip.endsWith("\"")) {
			end = toStrip.lastIndexOf('"'); //Strip the quote
			}	
		res = toStrip.substring(start, end);
		return res;
	}

	/** Adds a line break after the first break character that follows
	 * more than len characters since the last break.
	 */
	public static String breakLine(String text, char[] breakChars, int len) {
		int strlen = text.length();
		StringBuffer res = new StringBuffer();
		int currlen = 0;
		for (int i = 0; i < strlen; i++) {
			char ch = text.charAt(i);
			currlen++;
			// A break character is only a break point once more than len characters have been
			// counted. Earlier break characters are copied unchanged.
			if (currlen > len && testChars(ch, breakChars)) {
				res.append(ch);
				res.append("\n");
				currlen = 0;
			} else {
				res.append(ch);
			}
		}
		return res.toString();
	}

	static boolean testChars(char ch, char[] breakChars) {
		for (int i = 0; i < breakChars.length; i++) {
			if (ch == breakChars[i]) {
				return true;
			}
		}
		return false;
	}

	public static IStatus validateContext(String context) {
		int len = context.length();
		if (len == 0) {
			return new MathematicaStatus( IStatus.ERROR, "Zero-length context");
		}
		// The trailing backquote is checked and stripped first, so that validateName sees only the
		// name part.
		String last = context.substring(len - 1);
		if (!last.equals("`")) {
			return new MathematicaStatus( IStatus.ERROR, "A context must end in `.");
		}
		String first = context.substring(0,len - 1);
		if (first.length() == 0) {
			return new MathematicaStatus( IStatus.ERROR, "A context needs alphanumerical characters.");
		}
		// Nested contexts are allowed here, so inner backquotes such as in "A`B`" pass.
		return validateName(first,"A context ",true);
	}

	public static IStatus validateName(String name, String baseMess)  {
		return validateName(name, baseMess, false);
	}

	/** Validate a name or symbol or context (nested contexts are allowed if allowNestedContext is set)
	 * and return an OK status if name does not contain illegal characters.
	 */
	public static IStatus validateName(String name, String baseMess, boolean allowNestedContext) {
		char[] chars = name.toCharArray();
		// An empty name counts as OK. Callers that need a non-empty name must check for that
		// themselves.
		if (chars.length < 1) {
			return new MathematicaStatus(IStatus.OK,"OK");
		}
		char ch = chars[0];
		if (!Character.isLetter(ch)) {
			return new MathematicaStatus( IStatus.ERROR, baseMess + " cannot start with " + fixErrorText(ch));
		}
		for (int i = 1; i < chars.length; i++) {
			ch = chars[i];
			if (!Character.isLetterOrDigit(ch)) {
				// A backquote is accepted only when allowNestedContext is set. Every other
				// non-alphanumeric character is rejected.
				if (ch != '`' || !allowNestedContext) {
					return new MathematicaStatus( IStatus.ERROR, baseMess + " cannot contain " + fixErrorText(ch));
				}
			}
		}
		return new MathematicaStatus(IStatus.OK,"OK");
	}

	static String fixErrorText(char ch) {
		if (ch == ' ') {
			return "a space";
		}

		return "the character " + ch;
	}

	/** Inserts a given string into a main string. Any occurrence of the key string is replaced
	 * with the given value string.
	 */
	public static String insertString(String main, String key, String value) {
		// The key is a regular expression for String.split, so metacharacters in key are not
		// matched literally.
		String [] split = main.split(key,2);
		if (split.length != 2) {
			return main;
		}
		String res = split[0] + value;
		// The recursion continues only on the text after the key, so the inserted value is not
		// searched again.
		return res + insertString(split[1],key,value);
	}

	/** Converts CR-NL to UNIX NL; other CR characters are kept.
	 */
	public static String convertWindowsToUnixEOL(String inputStr) {
		char[]	chars = inputStr.toCharArray();
		StringBuffer buff = new StringBuffer();
		boolean lastSLASHR = false;
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			switch (ch) {
			case '\r':
				// Only the first CR of a run is held back. For example, "\r\r\n" gives "\r\n",
				// because the earlier CR is emitted and the last one pairs with the LF.
				if (lastSLASHR) {
					buff.append('\r');
				} else {
					lastSLASHR = true;
				}
				break;
			case '\n':
				lastSLASHR = false;
				buff.append('\n');
				break;
			default:
				if (lastSLASHR) {
					buff.append('\r');
				}
				lastSLASHR = false;
				buff.append(ch);
				break;
			}
		}
		// A CR at the very end has no LF after it, so it is kept.
		if (lastSLASHR) {
			buff.append('\r');
		}

		return buff.toString();
	}
}
