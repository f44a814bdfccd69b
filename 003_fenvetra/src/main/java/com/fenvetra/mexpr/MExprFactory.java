package com.fenvetra.mexpr;

/**
 * Helpers for making expressions from text.
 */
public class MExprFactory {

	/**
	 * Turns the text of a string as Mathematica writes it, that is the source text of a string
	 * literal or a string in input form from the kernel, into the characters of the string for
	 * <code>new MString(...)</code>. Surrounding quotes are dropped if both are there, and
	 * <code>\\</code>, <code>\"</code>, <code>\n</code>, <code>\t</code> and <code>\r</code> are
	 * resolved. Other backslash sequences (the box escapes <code>\!</code>, <code>\(</code>,
	 * <code>\*</code>, named characters <code>\[Alpha]</code>, ...) are kept as they are, so
	 * <code>\\!\\(</code> becomes <code>\!\(</code>.
	 */
	public String fixStringChars(String text) {
		// Quotes are dropped only as a pair: "abc keeps its quote, and a single quote character
		// alone (length 1) is returned as it is.
		int len = text.length();
		if (len >= 2 && text.charAt(0) == '"' && text.charAt(len - 1) == '"') {
			text = text.substring(1, len - 1);
			len -= 2;
		}
		// Without a backslash there is nothing to resolve, so the text comes back after quote
		// dropping.
		if (text.indexOf('\\') < 0) {
			return text;
		}
		StringBuffer buf = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			// A backslash that is the last character has nothing after it and is copied as it is.
			if (ch == '\\' && i + 1 < len) {
				char next = text.charAt(i + 1);
				switch (next) {
				case '\\':
					buf.append('\\');
					i++;
					continue;
				case '"':
					buf.append('"');
					i++;
					continue;
				case 'n':
					buf.append('\n');
					i++;
					continue;
				case 't':
					buf.append('\t');
					i++;
					continue;
				case 'r':
					buf.append('\r');
					i++;
					continue;
				// Not one of the five escapes: the backslash is copied and the next character
				// handled on its own, so \[Alpha] passes through unchanged.
				default:
					break;
				}
			}
			buf.append(ch);
		}
		return buf.toString();
	}
}
