package com.fenvetra.eclipse.MEET.editors.sourcemodel.utils;

public class MathematicaUtils {

	public static String stripQuotes(String string) { 
		String toStrip = string.trim();

		int start = 0;
		int end = toStrip.length();
		// Only one quote is removed from each end; "\"\"a\"\"" becomes "\"a\"".
		if (toStrip.startsWith("\"")) start = toStrip.indexOf('"') + 1;
		// The length test keeps a lone quote, e.g. "\"" with start 1, from setting end to 0 and so
		// from producing a negative range.
		if (toStrip.endsWith("\"") && toStrip.length() > start) end = toStrip.lastIndexOf('"');
		return toStrip.substring(start, end);
	}
	
	/**
	 * Breaks a line in the given string with the given maximum length
	 * @param text
	 * @param len
	 * @return
	 */
	public static String breakLine(String text, int len) {
		int strlen = text.length();
		StringBuffer res = new StringBuffer();
		int currlen = 0;
		for (int i = 0; i < strlen; i++) {
			char ch = text.charAt(i);
			currlen++;
			// Breaks come only at whitespace after len characters, and the whitespace is replaced
			// by the newline; a long run without whitespace is never split.
			if (currlen > len && Character.isWhitespace(ch)) {
				res.append("\n");
				currlen = 0;
			} else {
				res.append(ch);
			}
		}
		return res.toString();
	}
}
