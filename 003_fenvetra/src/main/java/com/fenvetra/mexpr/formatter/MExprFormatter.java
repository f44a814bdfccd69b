package com.fenvetra.mexpr.formatter;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexprparser.MExprParser;

/**
 * Reformats Mathematica input text: parses it and runs a <code>FormattingVisitor</code> over
 * the parsed expression with the text as input.
 */
public class MExprFormatter {

	/**
	 * True to format typeset (linear syntax) input as the text it stands for rather than as it
	 * is written.
	 */
	boolean fTypeset;

	boolean fError = false;

	public MExprFormatter() {
		this(false);
	}

	/**
	 * @param typeset true to have input that is typeset as a whole, <code>\!\( ... \)</code>,
	 * turned into plain text (see <code>TypesetStrippingVisitor</code>) before it is parsed, so
	 * the visitor formats what it stands for; boxes written out in it, such as
	 * <code>\*RowBox[...]</code>, then reach the visitor as expressions.
	 */
	public MExprFormatter(boolean typeset) {
		fTypeset = typeset;
	}

	/**
	 * Parses the input and returns the visitor's output for it. Text that does not parse is
	 * returned unchanged, and <code>getError</code> then gives true.
	 */
	public String reformat(FormattingVisitor visitor, String input) {
		// Reset first, so getError describes only this call.
		fError = false;
		String text = input;
		// The input is trimmed only for the check; the untrimmed input is what gets stripped.
		if (fTypeset && input.trim().startsWith("\\!\\(")) {
			text = TypesetStrippingVisitor.stripLinearSyntax(input);
		}
		MExprParser parser = new MExprParser();
		MExpr e = parser.generate(text);
		if (e == null || parser.isParseError()) {
			fError = true;
			// Returns the caller's input, not the stripped text.
			return input;
		}
		// The visitor gets the text that was parsed, which the expression's source positions refer
		// to.
		visitor.setInput(text);
		visitor.reformat(e);
		return visitor.toString();
	}

	/**
	 * True if the last reformat could not parse its input.
	 */
	public boolean getError() {
		return fError;
	}
}
