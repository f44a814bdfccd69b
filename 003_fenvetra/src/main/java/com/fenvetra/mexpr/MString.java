package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A string atom. It holds the string's characters (the Java string), without the quotes and
 * escapes of the source; toString gives the quoted input form.
 */
public class MString extends MExpr {

	/**
	 * The unescaped characters. toString and MExprFactory.fixStringChars convert between these and
	 * the quoted form.
	 */
	String fText;

	/**
	 * @param text the characters of the string, not quoted. A parser turns the source text of a
	 * string into these with <code>MExprFactory.fixStringChars</code>.
	 */
	public MString(String text) {
		fText = text;
	}

	/**
	 * The characters of the string, without quotes.
	 */
	public String toJavaString() {
		return fText;
	}

	public MExpr head() {
		return STRINGexpr;
	}

	public boolean stringQ() {
		return true;
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}

	public boolean sameQ(MExpr e) {
		return (e instanceof MString) && fText.equals(((MString) e).fText);
	}

	public boolean sameQ(MExpr e, int depth) {
		return (depth <= 0) || sameQ(e);
	}

	/**
	 * The string in input form: in quotes, with backslash, quote, newline, tab and return
	 * escaped. Other backslash sequences, such as the box escapes, are written as they are.
	 */
	public String toString() {
		// fixStringChars of the result gives back fText: a tab is written \t and read back as a
		// tab. The + 2 is for the quotes, and escapes grow the buffer.
		StringBuffer buf = new StringBuffer(fText.length() + 2);
		buf.append('"');
		for (int i = 0; i < fText.length(); i++) {
			char ch = fText.charAt(i);
			switch (ch) {
			case '"':
				buf.append("\\\"");
				break;
			case '\\':
				buf.append("\\\\");
				break;
			case '\n':
				buf.append("\\n");
				break;
			case '\t':
				buf.append("\\t");
				break;
			case '\r':
				buf.append("\\r");
				break;
			default:
				buf.append(ch);
			}
		}
		buf.append('"');
		return buf.toString();
	}
}
