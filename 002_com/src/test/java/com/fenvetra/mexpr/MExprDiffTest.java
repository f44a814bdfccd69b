/*
 * Compares two expressions given as text with MExprDiff and checks the marked trees from
 * getFirstExpr and getSecondExpr. Each result is wrapped in MExprDiff`Root; a node with a
 * difference somewhere beneath it is wrapped in TreeDiff and a differing part in Diff, while an
 * empty Diff[] fills the place of a part that has no counterpart on the other side.
 */
package com.fenvetra.mexpr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.mexprtools.mexprdiff.MExprDiff;

import org.junit.jupiter.api.Test;

/**
 * The structural diff behind the compare views.
 */
class MExprDiffTest {

	@Test
	void marksDifferentPartsAndTheirParents() {
		// Only b and c differ, so a stays unwrapped while their ancestors g and f both get
		// TreeDiff.
		MExprDiff diff = new MExprDiff("f[a, g[b]]", "f[a, g[c]]");
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[a, MExprDiff`TreeDiff[g[MExprDiff`Diff[b]]]]]]",
				diff.getFirstExpr().toString());
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[a, MExprDiff`TreeDiff[g[MExprDiff`Diff[c]]]]]]",
				diff.getSecondExpr().toString());
	}

	@Test
	void alignsPartsWhenLengthsDiffer() {
		// b is missing on the right
		MExprDiff diff = new MExprDiff("f[a, b, c]", "f[a, c]");
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[a, MExprDiff`Diff[b], c]]]", diff.getFirstExpr().toString());
		// The right side gets an empty Diff[] where b was, so both trees keep three parts: f[a,
		// Diff[b], c] against f[a, Diff[], c].
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[a, MExprDiff`Diff[], c]]]", diff.getSecondExpr().toString());
	}

	@Test
	void depthLimitComparesDeeperLevelsAsAWhole() {
		MExprDiff diff = new MExprDiff("f[g[b]]", "f[g[c]]");
		// The limit is set before the result is read; with 1, g[b] is compared whole beneath f, so
		// Diff wraps g[b] instead of b.
		diff.setDepthLimit(1);
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[MExprDiff`Diff[g[b]]]]]", diff.getFirstExpr().toString());
	}

	@Test
	void comparesParsedTextIgnoringParentheses() {
		MExprDiff diff = new MExprDiff("f[(a), b]", "f[a, c]");
		// (a) matches a and is printed without its parentheses, so only b is marked.
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[a, MExprDiff`Diff[b]]]]", diff.getFirstExpr().toString());
	}
}
