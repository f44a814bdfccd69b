package com.fenvetra.mexpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The model's sameQ, which ignores how an operator is written and where an expression stands, and
 * a string's escapes as it is read and printed.
 */
class MExprModelTest {

	@Test
	void sameQIgnoresOperatorSyntaxAndPositions() {
		MExpr sum = new MNormal(new MOperator("Plus"), new MSymbol("a"), new MSymbol("b"));
		MExpr plus = new MNormal("Plus", new MSymbol("a"), new MSymbol("b"));
		plus.setCharStart(0);
		plus.setCharEnd(10);
		assertTrue(sum.sameQ(plus));
		// equals, unlike sameQ, tells the two apart.
		assertFalse(sum.equals(plus));
		assertEquals("a + b", sum.toString());
		assertEquals("Plus[a, b]", plus.toString());
		assertFalse(new MString("a").sameQ(new MSymbol("a")));
		assertEquals("\"say \\\"hi\\\"\"", new MString("say \"hi\"").toString());
		// fixStringChars drops the surrounding quotes and turns escapes into their characters, \n
		// into a newline.
		assertEquals("say \"hi\"\n", new MExprFactory().fixStringChars("\"say \\\"hi\\\"\\n\""));
	}
}
