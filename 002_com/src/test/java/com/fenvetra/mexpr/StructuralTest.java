/*
 * Exercises sameQ with a depth limit, the copy, append, replace and drop helpers of Structural and
 * MExprStructure, canonical sort, and StripByHead on nested parentheses. Each case builds small
 * trees with string heads and checks their toString text; fabc returns a new f[a, b, c] on every
 * call, so no test can change another's input.
 */
package com.fenvetra.mexpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.mexpr.structural.MExprStructure;
import com.fenvetra.mexpr.utilities.StripByHead;
import com.fenvetra.mexpr.utilities.Structural;

import org.junit.jupiter.api.Test;

/**
 * Structural comparison and the structural helpers.
 */
class StructuralTest {

	static MNormal fabc() {
		return new MNormal("f", new MSymbol("a"), new MSymbol("b"), new MSymbol("c"));
	}

	@Test
	void sameQByDepth() {
		MExpr e1 = new MNormal("f", new MNormal("g", new MInteger("1")));
		MExpr e2 = new MNormal("f", new MNormal("g", new MInteger("2")));
		assertFalse(e1.sameQ(e2));
		// The trees differ only at level 3, the integers, so a limit of 2 treats them as same and
		// a limit of 3 does not.
		assertTrue(e1.sameQ(e2, 2));
		assertFalse(e1.sameQ(e2, 3));
		// A different head at the top level fails even with limit 1.
		assertFalse(e1.sameQ(new MNormal("h", new MNormal("g", new MInteger("1"))), 1));
	}

	@Test
	void copyReplaceDropAndSort() {
		MNormal e = fabc();
		// copyTo(e, 2) keeps parts 1 and 2; given an element it keeps part 1 and puts the element
		// at position 2, giving f[a, x].
		assertEquals("f[a, b]", Structural.copyTo(e, 2).toString());
		assertEquals("f[a, x]", Structural.copyTo(e, 2, new MSymbol("x")).toString());
		MNormal dest = new MNormal("g");
		// Appends parts 2 through 3 of e to the end of dest.
		Structural.appendElems(e, 2, 3, dest);
		assertEquals("g[b, c]", dest.toString());
		assertEquals("f[a, x, c]", MExprStructure.replaceElement(e, 2, new MSymbol("x")).toString());
		assertEquals("f[a, c]", MExprStructure.dropElement(e, 2).toString());
		// Neither replaceElement nor dropElement changed e itself.
		assertEquals("f[a, b, c]", e.toString());
		MExpr unsorted = new MNormal("f", new MSymbol("b"), new MNormal("g"), new MString("a"),
				new MInteger("10"), new MReal("2.5"));
		// For this input the sorted order is the real 2.5, the integer 10, the string, the symbol,
		// and last g[].
		assertEquals("f[2.5, 10, \"a\", b, g[]]", unsorted.sort().toString());
	}

	@Test
	void stripParentheses() {
		MExpr e = new MNormal("f", new MNormal(MExpr.PARENexpr, new MNormal(MExpr.PARENexpr, new MSymbol("a"))));
		assertEquals("f[((a))]", e.toString());
		StripByHead stripper = new StripByHead(MExpr.PARENexpr);
		// Both nested paren layers go in a single strip call.
		assertEquals("f[a]", stripper.strip(e).toString());
		MExpr plain = fabc();
		// An expression without paren heads comes back as the same object, not a copy.
		assertSame(plain, stripper.strip(plain));
	}
}
