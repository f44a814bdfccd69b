package com.fenvetra.mexprparser;

/**
 * Helpers for text the parser is given.
 */
public class MExprParserUtilities {

	/**
	 * The start of a file written by Encode: such a file holds no readable source.
	 */
	static final String ENCODED_HEADER = "(*!1N!*)mcm";

	/**
	 * The number of characters <code>isEncodedString</code> needs to see.
	 */
	public static int encodedStringLength() {
		// A caller can read just this many characters of a file and pass them to isEncodedString.
		return ENCODED_HEADER.length();
	}

	/**
	 * True if the text starts like an encoded file.
	 */
	public static boolean isEncodedString(String text) {
		return text.startsWith(ENCODED_HEADER);
	}
}
