package com.fenvetra.mexpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The model as its callers use it: f[x_] := Module[{y = x}, y^2] built with the constructors,
 * read by part, walked with a visitor and printed in input form.
 */
class MExprModelTest {

	static MExpr definition() {
		MSymbol x = new MSymbol("x");
		MSymbol y = new MSymbol("y");
		MExpr lhs = new MNormal(new MSymbol("f"), new MNormal(MExpr.PATTERNexpr, x, new MNormal(MExpr.BLANKexpr)));
		MExpr body = new MNormal(new MSymbol("Module"),
				new MNormal(MExpr.LISTexpr, new MNormal(MExpr.SETexpr, y, new MSymbol("x"))),
				new MNormal(new MOperator("Power"), new MSymbol("y"), new MInteger("2")));
		return new MNormal(MExpr.SETDELAYEDexpr, lhs, body);
	}

	@Test
	void buildReadAndPrint() {
		MExpr e = definition();
		assertEquals("f[x_] := Module[{y = x}, y^2]", e.toString());
		assertSame(MExpr.SETDELAYEDexpr, e.head());
		assertEquals(2, e.length());
		assertEquals("Module", e.part(2).head().toString());
		assertTrue(e.part(2).part(1).listQ());
		assertEquals("y^2", ((MNormal) e.part(2)).getElem(1).toString());
		assertSame(MExpr.SYMBOLexpr, e.part(1).head().head());
		assertEquals(-1, e.getCharStart());
	}

	@Test
	void visitorWalksHeadsThenParts() {
		final List names = new ArrayList();
		definition().accept(new MExprVisitor() {
			public boolean visit(MNormal e) {
				return true;
			}
			public void visit(MInteger e) {
				names.add(e.toString());
			}
			public void visit(MString e) {
			}
			public void visit(MReal e) {
			}
			public void visit(MSymbol e) {
				if (!(e instanceof MOperator)) {
					names.add(e.symbolName());
				}
			}
			public void visit(MTypeset e) {
			}
		});
		assertEquals("[f, x, Module, y, x, y, 2]", names.toString());
	}

	@Test
	void sameQIgnoresOperatorSyntaxAndPositions() {
		MExpr sum = new MNormal(new MOperator("Plus"), new MSymbol("a"), new MSymbol("b"));
		MExpr plus = new MNormal("Plus", new MSymbol("a"), new MSymbol("b"));
		plus.setCharStart(0);
		plus.setCharEnd(10);
		assertTrue(sum.sameQ(plus));
		assertFalse(sum.equals(plus));
		assertEquals("a + b", sum.toString());
		assertEquals("Plus[a, b]", plus.toString());
		assertFalse(new MString("a").sameQ(new MSymbol("a")));
		assertEquals("\"say \\\"hi\\\"\"", new MString("say \"hi\"").toString());
		assertEquals("say \"hi\"\n", new MExprFactory().fixStringChars("\"say \\\"hi\\\"\\n\""));
	}
}
