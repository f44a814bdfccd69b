/*
 * Builds expression trees directly and checks the input-form text their toString gives, where an
 * operand whose operator binds more loosely than its parent's gets parentheses. Infix printing
 * comes from MOperator heads; lists, rules, patterns, conditions and kept parentheses use the head
 * constants of MExpr.
 */
package com.fenvetra.mexpr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Input form and the parentheses it adds from MExprPrecedence.
 */
class InputFormTest {

	/**
	 * An MOperator head makes toString print infix, whereas a plain string head prints as Plus[a,
	 * b].
	 */
	static MExpr op(String name, MExpr... parts) {
		return new MNormal(new MOperator(name), parts);
	}

	static MSymbol s(String name) {
		return new MSymbol(name);
	}

	@Test
	void parenthesesFollowPrecedence() {
		// Plus binds more loosely than Times, so a sum is wrapped as a factor, (a + b)*c, but not
		// a product as a term, a + b*c.
		assertEquals("(a + b)*c", op("Times", op("Plus", s("a"), s("b")), s("c")).toString());
		assertEquals("a + b*c", op("Plus", s("a"), op("Times", s("b"), s("c"))).toString());
		// A product as the base of Power is wrapped too.
		assertEquals("(a*b)^2", op("Power", op("Times", s("a"), s("b")), new MInteger("2")).toString());
		// operands in brackets or braces need none
		assertEquals("f[a + b, {x -> 1}]", new MNormal(s("f"), op("Plus", s("a"), s("b")),
				new MNormal(MExpr.LISTexpr, new MNormal(MExpr.RULEexpr, s("x"), new MInteger("1")))).toString());
		// parentheses kept from the source are written once
		assertEquals("(a + b)*c", op("Times", new MNormal(MExpr.PARENexpr, op("Plus", s("a"), s("b"))), s("c")).toString());
		// A compound expression on the right of := is wrapped in parentheses.
		assertEquals("f := (a; b)", new MNormal(MExpr.SETDELAYEDexpr, s("f"),
				new MNormal(MExpr.COMPOUNDEexpr, s("a"), s("b"))).toString());
		// Condition prints with /; and the pattern with its blank head prints as x_Integer, with
		// no parentheses.
		assertEquals("x_Integer /; x > 0", new MNormal(MExpr.CONDITIONexpr,
				new MNormal(MExpr.PATTERNexpr, s("x"), new MNormal(MExpr.BLANKexpr, s("Integer"))),
				op("Greater", s("x"), new MInteger("0"))).toString());
	}
}
