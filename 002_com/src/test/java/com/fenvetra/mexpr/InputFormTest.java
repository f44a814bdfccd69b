package com.fenvetra.mexpr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.mexpr.formatter.MExprFormatter;
import com.fenvetra.mexpr.formatter.indenting.IndentingFormatVisitor;

import org.junit.jupiter.api.Test;

/**
 * Input form and the parentheses it adds from MExprPrecedence, and the re-indenting formatter.
 */
class InputFormTest {

	static MExpr op(String name, MExpr... parts) {
		return new MNormal(new MOperator(name), parts);
	}

	static MSymbol s(String name) {
		return new MSymbol(name);
	}

	@Test
	void parenthesesFollowPrecedence() {
		assertEquals("(a + b)*c", op("Times", op("Plus", s("a"), s("b")), s("c")).toString());
		assertEquals("a + b*c", op("Plus", s("a"), op("Times", s("b"), s("c"))).toString());
		assertEquals("(a*b)^2", op("Power", op("Times", s("a"), s("b")), new MInteger("2")).toString());
		// operands in brackets or braces need none
		assertEquals("f[a + b, {x -> 1}]", new MNormal(s("f"), op("Plus", s("a"), s("b")),
				new MNormal(MExpr.LISTexpr, new MNormal(MExpr.RULEexpr, s("x"), new MInteger("1")))).toString());
		// parentheses kept from the source are written once
		assertEquals("(a + b)*c", op("Times", new MNormal(MExpr.PARENexpr, op("Plus", s("a"), s("b"))), s("c")).toString());
		assertEquals("f := (a; b)", new MNormal(MExpr.SETDELAYEDexpr, s("f"),
				new MNormal(MExpr.COMPOUNDEexpr, s("a"), s("b"))).toString());
		assertEquals("x_Integer /; x > 0", new MNormal(MExpr.CONDITIONexpr,
				new MNormal(MExpr.PATTERNexpr, s("x"), new MNormal(MExpr.BLANKexpr, s("Integer"))),
				op("Greater", s("x"), new MInteger("0"))).toString());
	}

	static MExpr at(MExpr e, int start, int end) {
		e.setCharStart(start);
		e.setCharEnd(end);
		return e;
	}

	@Test
	void indentingFormatterReindentsLines() {
		String input = "f[a,\nb,\n      c\n    ]";
		MExpr e = at(new MNormal(at(s("f"), 0, 0), at(s("a"), 2, 2), at(s("b"), 5, 5), at(s("c"), 14, 14)), 0, 20);
		IndentingFormatVisitor visitor = new IndentingFormatVisitor(4);
		visitor.setInput(input);
		visitor.reformat(e);
		assertEquals("f[a,\n\tb,\n\tc\n]", visitor.toString());
	}

	@Test
	void formatterReindentsParsedText() {
		MExprFormatter formatter = new MExprFormatter();
		String text = "f[x_]:=\n  Module[{y},\n y = x;\n      y^2\n  ]\ng[1]";
		assertEquals("f[x_]:=\n\tModule[{y},\n\t\ty = x;\n\t\ty^2\n\t]\ng[1]",
				formatter.reformat(new IndentingFormatVisitor(4), text));
		assertEquals("f[", formatter.reformat(new IndentingFormatVisitor(4), "f["));
		assertEquals(true, formatter.getError());
	}
}
