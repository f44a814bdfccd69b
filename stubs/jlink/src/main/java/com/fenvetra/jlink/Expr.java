// Stand-in for the kernel-link library: Expr, an expression as it travels over a link. Atoms
// (integer, real, string, symbol) or a head with arguments, read by parts as the callers do.
package com.fenvetra.jlink;

import java.util.Arrays;

public class Expr {

	public static final int INTEGER = 1;
	public static final int REAL = 2;
	public static final int STRING = 3;
	public static final int SYMBOL = 4;
	static final int NORMAL = 0;

	public static final Expr SYM_LIST = new Expr(SYMBOL, "List");

	private final int type;
	private final Object value;	// Long, Double or String for atoms
	private final Expr head;	// only for normal expressions
	private final Expr[] args;

	/**
	 * An atom of the given type, its value given as text: "12", "1.5", a string or a symbol name.
	 */
	public Expr(int type, String val) {
		this.type = type;
		if (type == INTEGER)
			value = Long.valueOf(val.trim());
		else if (type == REAL)
			value = Double.valueOf(val.trim());
		else if (type == STRING || type == SYMBOL)
			value = val;
		else
			throw new IllegalArgumentException("Not an atom type: " + type);
		head = null;
		args = null;
	}

	public Expr(String s) {
		this(STRING, s);
	}

	public Expr(long n) {
		type = INTEGER;
		value = Long.valueOf(n);
		head = null;
		args = null;
	}

	public Expr(double d) {
		type = REAL;
		value = Double.valueOf(d);
		head = null;
		args = null;
	}

	public Expr(Expr head, Expr[] args) {
		type = NORMAL;
		value = null;
		this.head = head;
		this.args = (args == null) ? new Expr[0] : args.clone();
	}

	/**
	 * The head of an atom is the symbol naming its type.
	 */
	public Expr head() {
		switch (type) {
		case INTEGER: return new Expr(SYMBOL, "Integer");
		case REAL: return new Expr(SYMBOL, "Real");
		case STRING: return new Expr(SYMBOL, "String");
		case SYMBOL: return new Expr(SYMBOL, "Symbol");
		default: return head;
		}
	}

	public int length() {
		return (type == NORMAL) ? args.length : 0;
	}

	/**
	 * Parts count from 1; part 0 is the head.
	 */
	public Expr part(int i) {
		if (i == 0)
			return head();
		if (i < 0 || i > length())
			throw new IllegalArgumentException("Part " + i + " of " + this + " does not exist.");
		return args[i - 1];
	}

	public boolean listQ() {
		return type == NORMAL && SYM_LIST.equals(head);
	}

	public boolean stringQ() {
		return type == STRING;
	}

	public boolean symbolQ() {
		return type == SYMBOL;
	}

	public boolean integerQ() {
		return type == INTEGER;
	}

	public boolean realQ() {
		return type == REAL;
	}

	public String asString() throws ExprFormatException {
		if (type != STRING && type != SYMBOL)
			throw new ExprFormatException("Not a string: " + this);
		return (String) value;
	}

	public double asDouble() throws ExprFormatException {
		if (type != INTEGER && type != REAL)
			throw new ExprFormatException("Not a number: " + this);
		return ((Number) value).doubleValue();
	}

	/**
	 * The value of an atom as plain text: a string without quotes, a symbol's name, a number.
	 */
	String atomText() {
		return String.valueOf(value);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Expr))
			return false;
		Expr e = (Expr) o;
		if (type != e.type)
			return false;
		if (type != NORMAL)
			return value.equals(e.value);
		return head.equals(e.head) && Arrays.equals(args, e.args);
	}

	public int hashCode() {
		return (type == NORMAL) ? 31 * head.hashCode() + Arrays.hashCode(args) : value.hashCode();
	}

	/**
	 * Input form: strings quoted, lists in braces, other expressions as head[arg, ...].
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		append(buf);
		return buf.toString();
	}

	private void append(StringBuffer buf) {
		if (type == STRING) {
			buf.append('"');
			String s = (String) value;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					buf.append('\\').append(c);
				else if (c == '\n')
					buf.append("\\n");
				else if (c == '\t')
					buf.append("\\t");
				else
					buf.append(c);
			}
			buf.append('"');
			return;
		}
		if (type != NORMAL) {
			buf.append(value);
			return;
		}
		boolean list = listQ();
		if (list)
			buf.append('{');
		else {
			head.append(buf);
			buf.append('[');
		}
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				buf.append(", ");
			args[i].append(buf);
		}
		buf.append(list ? '}' : ']');
	}
}
