package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A normal expression <code>head[part1, part2, ...]</code>.
 * <p>
 * The parser builds operator syntax as an MNormal whose head is an <code>MOperator</code>
 * (usually one of the <code>MExpr</code> head constants): <code>a+b</code> is
 * <code>MNormal(MOperator Plus, a, b)</code> and <code>{a}</code> is
 * <code>MNormal(MExpr.LISTexpr, a)</code>. Bracket syntax <code>f[x]</code> has the head as it was
 * written, here the <code>MSymbol</code> f.
 * </p>
 */
public class MNormal extends MExpr {

	MExpr fHead;
	/**
	 * The parts as MExpr, held by reference. The constructors and append do not copy them.
	 */
	List fElems = new ArrayList();

	public MNormal(MExpr head) {
		fHead = head;
	}

	/**
	 * The array's elements are added in order; the array itself is not kept.
	 */
	public MNormal(MExpr head, MExpr... parts) {
		fHead = head;
		for (int i = 0; i < parts.length; i++) {
			fElems.add(parts[i]);
		}
	}

	/**
	 * A normal whose head is the symbol with the given name.
	 */
	public MNormal(String head) {
		this(new MSymbol(head));
	}

	public MNormal(String head, MExpr... parts) {
		this(new MSymbol(head), parts);
	}

	public MExpr head() {
		return fHead;
	}

	/**
	 * Same as head().
	 */
	public MExpr getHead() {
		return fHead;
	}

	public int length() {
		return fElems.size();
	}

	public MExpr part(int i) {
		if (i == 0) {
			return fHead;
		}
		// Valid parts are 1 to length(); index 0, the head, is handled above.
		if (i < 0 || i > fElems.size()) {
			throw new IndexOutOfBoundsException("No part " + i + " in " + toString());
		}
		return (MExpr) fElems.get(i - 1);
	}

	/**
	 * Argument i counting from 0, that is part(i + 1).
	 */
	public MExpr getElem(int i) {
		// Indices run from 0 to length() - 1. Out of range throws IndexOutOfBoundsException from
		// the list.
		return (MExpr) fElems.get(i);
	}

	/**
	 * Adds a part at the end.
	 */
	public void append(MExpr e) {
		fElems.add(e);
	}

	public boolean atomQ() {
		return false;
	}

	public boolean listQ() {
		// Uses sameQ rather than identity, so List[a] with a plain symbol head counts as well as
		// {a}.
		return fHead.sameQ(LISTexpr);
	}

	public void accept(MExprVisitor visitor) {
		// The head is visited before the parts, in order. A visit that returns false skips them
		// all.
		if (visitor.visit(this)) {
			fHead.accept(visitor);
			for (int i = 0; i < fElems.size(); i++) {
				((MExpr) fElems.get(i)).accept(visitor);
			}
		}
	}

	public boolean sameQ(MExpr e) {
		if (e == this) {
			return true;
		}
		if (!(e instanceof MNormal)) {
			return false;
		}
		MNormal n = (MNormal) e;
		// Length is checked first, as the cheapest mismatch.
		if (n.fElems.size() != fElems.size() || !fHead.sameQ(n.fHead)) {
			return false;
		}
		for (int i = 0; i < fElems.size(); i++) {
			if (!((MExpr) fElems.get(i)).sameQ((MExpr) n.fElems.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean sameQ(MExpr e, int depth) {
		if (depth <= 0 || e == this) {
			return true;
		}
		if (!(e instanceof MNormal)) {
			return false;
		}
		MNormal n = (MNormal) e;
		// The head is compared at the same depth and the parts one level lower: f[g[x]] and
		// f[g[y]] agree at depth 2 and differ at depth 3.
		if (n.fElems.size() != fElems.size() || !fHead.sameQ(n.fHead, depth)) {
			return false;
		}
		for (int i = 0; i < fElems.size(); i++) {
			if (!((MExpr) fElems.get(i)).sameQ((MExpr) n.fElems.get(i), depth - 1)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A new expression with the same head and the parts in canonical order: numbers by value,
	 * then strings and symbols by name (a string before a symbol of the same name), then normal
	 * expressions, shorter ones first, then by head and parts.
	 */
	public MExpr sort() {
		// A new MNormal, also for an MNormalSpecial, sharing the parts. It has no source range or
		// error mark, and this expression is unchanged.
		MNormal res = new MNormal(fHead);
		res.fElems.addAll(fElems);
		Collections.sort(res.fElems, new CanonicalOrder());
		return res;
	}

	static class CanonicalOrder implements Comparator {

		public int compare(Object o1, Object o2) {
			MExpr e1 = (MExpr) o1;
			MExpr e2 = (MExpr) o2;
			int c1 = kind(e1);
			int c2 = kind(e2);
			if (c1 != c2) {
				// Kinds in order: numbers 0, strings and symbols 1, normals 2, anything else
				// (MTypeset) 3.
				return c1 - c2;
			}
			switch (c1) {
			case 0:
				int c = new BigDecimal(number(e1)).compareTo(new BigDecimal(number(e2)));
				// Equal values fall back to the text, so 1 sorts before 1.0 and the order stays
				// total.
				return (c != 0) ? c : e1.toString().compareTo(e2.toString());
			case 1:
				// Case is ignored first, so a comes before B.
				c = name(e1).compareToIgnoreCase(name(e2));
				if (c == 0) {
					// lower case first, then a string before a symbol
					c = -name(e1).compareTo(name(e2));
				}
				if (c == 0) {
					// Then a string comes before a symbol of the same name, so "x" comes before x.
					c = (e1 instanceof MString ? 0 : 1) - (e2 instanceof MString ? 0 : 1);
				}
				return c;
			case 2:
				if (e1.length() != e2.length()) {
					return e1.length() - e2.length();
				}
				// The loop starts at 0, so heads are compared before the parts.
				for (int i = 0; i <= e1.length(); i++) {
					c = compare(e1.part(i), e2.part(i));
					if (c != 0) {
						return c;
					}
				}
				return 0;
			default:
				// MTypeset atoms are ordered by their text.
				return e1.toString().compareTo(e2.toString());
			}
		}

		static int kind(MExpr e) {
			if (e instanceof MInteger || e instanceof MReal) {
				return 0;
			}
			if (e instanceof MString || e instanceof MSymbol) {
				return 1;
			}
			if (e instanceof MNormal) {
				return 2;
			}
			return 3;
		}

		static String name(MExpr e) {
			return (e instanceof MString) ? ((MString) e).toJavaString() : ((MSymbol) e).symbolName();
		}

		/**
		 * The number text in Java syntax: precision marks dropped, *^ as exponent.
		 */
		static String number(MExpr e) {
			// Examples: 1.5`20 gives 1.5, 2.*^-3 gives 2.0E-3, and 1.5`20*^3 gives 1.5E3. Text
			// that BigDecimal rejects sorts as 0.
			String s = e.toString();
			int tick = s.indexOf('`');
			int exp = s.indexOf("*^");
			String exponent = (exp >= 0) ? "E" + s.substring(exp + 2) : "";
			if (tick >= 0) {
				s = s.substring(0, tick);
			} else if (exp >= 0) {
				s = s.substring(0, exp);
			}
			if (s.endsWith(".")) {
				s = s + "0";
			}
			try {
				new BigDecimal(s + exponent);
				return s + exponent;
			} catch (NumberFormatException ex) {
				return "0";
			}
		}
	}
}
