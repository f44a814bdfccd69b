package com.fenvetra.mexpr.formatter.indenting;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.formatter.FormattingVisitor;

/**
 * Re-indents Mathematica code. Every line break between the parts of an expression is followed
 * by the indentation of the line on which the expression starts plus one tab, and a line break
 * before its closing text (such as the closing bracket) by that line's indentation:
 * <pre>
 * f[x_] :=
 * 	Module[{y = x},
 * 		y^2
 * 	]
 * </pre>
 * The statements of a <code>CompoundExpression</code> or of a whole file keep the indentation of
 * their first line. Atoms, strings included, are copied as they are; blank lines stay empty.
 */
public class IndentingFormatVisitor extends FormattingVisitor {

	int fTabWidth;

	/**
	 * Width in columns of the leading white space of the output line written last.
	 */
	int fLineIndent = 0;

	/**
	 * True while only white space has been written on the current output line.
	 */
	boolean fInLeadingSpace = true;

	/**
	 * @param tabwidth the width of a tab, used to measure existing indentation.
	 */
	public IndentingFormatVisitor(int tabwidth) {
		// Tab widths of zero or below fall back to 4, because appendIndent divides by fTabWidth.
		fTabWidth = (tabwidth > 0) ? tabwidth : 4;
	}

	/**
	 * The context of an expression: the indentation, in columns, for line breaks between its
	 * parts, and the one for a line break before its end.
	 */
	static class Indent {
		int fInner;
		int fEnd;

		Indent(int inner, int end) {
			fInner = inner;
			fEnd = end;
		}
	}

	public void setInput(String input) {
		super.setInput(input);
		fLineIndent = 0;
		fInLeadingSpace = true;
	}

	public Object padInitialize(MExpr head, MNormal e) {
		String name = head.toString();
		if (name.equals("CompoundExpression") || name.equals("Package")) {
			// Statements of a CompoundExpression or a file stay at the current line's indentation,
			// both between parts and before the end.
			return new Indent(fLineIndent, fLineIndent);
		}
		// fLineIndent is the indentation of the line on which the expression starts. With a tab
		// width of 4 and a line indented by one tab, parts go at 8 columns (two tabs) and the end
		// at 4.
		return new Indent(fLineIndent + fTabWidth, fLineIndent);
	}

	public void appendStringFilter(String contents, Object context, int index) {
		// Text without a line break, or text written with no Indent context, goes out unchanged.
		if (context == null || contents.indexOf('\n') < 0) {
			appendString(contents);
			return;
		}
		Indent indent = (Indent) context;
		// Only the text before the closing part uses the end indentation. Every other separator
		// uses the inner one.
		int columns = (index == ENDEXPR) ? indent.fEnd : indent.fInner;
		StringBuffer res = new StringBuffer(contents.length());
		int i = 0;
		int len = contents.length();
		while (i < len) {
			char ch = contents.charAt(i);
			res.append(ch);
			i++;
			if (ch == '\n') {
				// drop the old indentation of the next line and write the new one, unless the
				// line is blank
				while (i < len && (contents.charAt(i) == ' ' || contents.charAt(i) == '\t')) {
					i++;
				}
				// Blank lines, including a "\r" before "\n", get no indentation, so they stay
				// empty.
				if (i < len && contents.charAt(i) != '\n' && contents.charAt(i) != '\r') {
					appendIndent(res, columns);
				} else if (i == len) {
					// the line goes on with the next part
					appendIndent(res, columns);
				}
			}
		}
		appendString(res.toString());
	}

	/**
	 * Appends tabs, and spaces for a remainder, filling the given number of columns.
	 */
	void appendIndent(StringBuffer buf, int columns) {
		// For example, 10 columns with a tab width of 4 give two tabs and two spaces.
		for (int i = 0; i < columns / fTabWidth; i++) {
			buf.append('\t');
		}
		for (int i = 0; i < columns % fTabWidth; i++) {
			buf.append(' ');
		}
	}

	/**
	 * Keeps track of the indentation of the output line being written.
	 */
	public void appendStringHook(String contents) {
		// All output passes through here, so fLineIndent always measures the leading white space
		// of the line being written. That value is what padInitialize reads.
		for (int i = 0; i < contents.length(); i++) {
			char ch = contents.charAt(i);
			if (ch == '\n') {
				fLineIndent = 0;
				fInLeadingSpace = true;
			} else if (fInLeadingSpace && ch == ' ') {
				fLineIndent++;
			} else if (fInLeadingSpace && ch == '\t') {
				fLineIndent += fTabWidth;
			} else if (ch != '\r') {
				fInLeadingSpace = false;
			}
		}
	}
}
