package com.fenvetra.mexpr.formatter;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;

/**
 * A <code>FormattingVisitor</code> that writes typeset input as plain input text.
 * <ul>
 * <li>Box expressions: <code>RowBox[{a, b}]</code> gives its items run together,
 * <code>StyleBox[x, ...]</code> gives x, <code>SuperscriptBox[a, b]</code> a^b,
 * <code>SubscriptBox[a, b]</code> Subscript[a, b], <code>FractionBox[a, b]</code> (a)/(b) and
 * <code>SqrtBox[a]</code> Sqrt[a]; a string inside boxes gives its characters.</li>
 * <li>Linear syntax kept as an <code>MTypeset</code> atom: the <code>\!\( ... \)</code> frame
 * is dropped, <code>\(</code> and <code>\)</code> become parentheses, <code>\^</code>,
 * <code>\_</code>, <code>\/</code> and <code>\"</code> become ^, _, / and ", and the box escape
 * <code>\*</code> is removed. <code>MExprFormatter(true)</code> does the same to typeset input
 * before parsing it.</li>
 * </ul>
 * Everything else is copied from the input as by <code>FormattingVisitor</code>.
 */
public class TypesetStrippingVisitor extends FormattingVisitor {

	/**
	 * Number of box expressions being written around the current node.
	 */
	int fBoxDepth = 0;

	/**
	 * Returns true when this method wrote e as a box; false leaves e to FormattingVisitor.
	 * fBoxDepth is raised around every box so that atoms inside it are written from their own text
	 * rather than copied from the input.
	 */
	public boolean visitExtended(MNormal e) {
		String name = e.head().toString();
		int len = e.length();
		// RowBox counts as a box only with exactly one part that is a list; any other RowBox
		// returns false and is copied like ordinary input.
		if (name.equals("RowBox") && len == 1 && e.part(1).listQ()) {
			MExpr items = e.part(1);
			fBoxDepth++;
			for (int i = 1; i <= items.length(); i++) {
				items.part(i).accept(this);
			}
			fBoxDepth--;
			return true;
		}
		if (name.equals("StyleBox") && len >= 1) {
			fBoxDepth++;
			e.part(1).accept(this);
			fBoxDepth--;
			return true;
		}
		if ((name.equals("SuperscriptBox") || name.equals("SubscriptBox")
				|| name.equals("FractionBox")) && len == 2) {
			fBoxDepth++;
			if (name.equals("SuperscriptBox")) {
				e.part(1).accept(this);
				appendString("^");
				e.part(2).accept(this);
			} else if (name.equals("SubscriptBox")) {
				appendString("Subscript[");
				e.part(1).accept(this);
				appendString(", ");
				e.part(2).accept(this);
				appendString("]");
			} else {
				appendString("(");
				e.part(1).accept(this);
				appendString(")/(");
				e.part(2).accept(this);
				appendString(")");
			}
			fBoxDepth--;
			return true;
		}
		if (name.equals("SqrtBox") && len == 1) {
			fBoxDepth++;
			appendString("Sqrt[");
			e.part(1).accept(this);
			appendString("]");
			fBoxDepth--;
			return true;
		}
		return false;
	}

	public void visit(MString e) {
		if (fBoxDepth > 0) {
			// Inside boxes a string is written as its characters without quotes, so RowBox[{"x",
			// "+", "1"}] gives x+1.
			appendStringAtom(e.toJavaString());
		} else {
			super.visit(e);
		}
	}

	public void visit(MSymbol e) {
		// Only atoms whose char start is -1 are written from their own text; other atoms inside
		// boxes are still copied from the input by the superclass.
		if (fBoxDepth > 0 && e.getCharStart() == -1) {
			appendStringAtom(e.toString());
		} else {
			super.visit(e);
		}
	}

	public void visit(MInteger e) {
		if (fBoxDepth > 0 && e.getCharStart() == -1) {
			appendStringAtom(e.toString());
		} else {
			super.visit(e);
		}
	}

	public void visit(MReal e) {
		if (fBoxDepth > 0 && e.getCharStart() == -1) {
			appendStringAtom(e.toString());
		} else {
			super.visit(e);
		}
	}

	public void visit(MTypeset e) {
		// getExprString may return null, so the expression's own toString is used instead.
		String text = getExprString(e);
		if (text == null) {
			text = e.toString();
		}
		appendStringAtom(stripLinearSyntax(text));
	}

	/**
	 * Plain text for linear syntax text, as described for the class.
	 */
	static String stripLinearSyntax(String text) {
		// Trimming first keeps surrounding white space from hiding the \! and \( \) frame.
		String t = text.trim();
		if (t.startsWith("\\!")) {
			t = t.substring(2);
		}
		// The frame is dropped only when both ends are present. "\!\(x\^2\)" gives x^2, while
		// "\(x" keeps its \( and so gives (x.
		if (t.startsWith("\\(") && t.endsWith("\\)")) {
			t = t.substring(2, t.length() - 2);
		}
		StringBuffer buf = new StringBuffer(t.length());
		for (int i = 0; i < t.length(); i++) {
			char ch = t.charAt(i);
			// A backslash that is the last character has no next character and is copied
			// unchanged.
			if (ch == '\\' && i + 1 < t.length()) {
				char next = t.charAt(i + 1);
				switch (next) {
				case '(':
				case ')':
				case '^':
				case '_':
				case '/':
				case '"':
					buf.append(next);
					// Skips the escaped character, which has already been written.
					i++;
					continue;
				case '*':
					i++;
					continue;
				default:
					// other escapes, such as \[Alpha], stay
					buf.append(ch);
					buf.append(next);
					i++;
					continue;
				}
			}
			buf.append(ch);
		}
		return buf.toString();
	}
}
