package com.fenvetra.mexpr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.mexprtools.mexprdiff.MExprDiff;

import org.junit.jupiter.api.Test;

/**
 * The structural diff behind the compare views.
 */
class MExprDiffTest {

	static MSymbol s(String name) {
		return new MSymbol(name);
	}

	@Test
	void marksDifferentPartsAndTheirParents() {
		// f[a, g[b]] against f[a, g[c]]
		MExprDiff diff = new MExprDiff(new MNormal("f", s("a"), new MNormal("g", s("b"))),
				new MNormal("f", s("a"), new MNormal("g", s("c"))));
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[a, MExprDiff`TreeDiff[g[MExprDiff`Diff[b]]]]]]",
				diff.getFirstExpr().toString());
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[a, MExprDiff`TreeDiff[g[MExprDiff`Diff[c]]]]]]",
				diff.getSecondExpr().toString());
	}

	@Test
	void alignsPartsWhenLengthsDiffer() {
		// f[a, b, c] against f[a, c]: b is missing on the right
		MExprDiff diff = new MExprDiff(new MNormal("f", s("a"), s("b"), s("c")),
				new MNormal("f", s("a"), s("c")));
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[a, MExprDiff`Diff[b], c]]]", diff.getFirstExpr().toString());
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[a, MExprDiff`Diff[], c]]]", diff.getSecondExpr().toString());
	}

	@Test
	void depthLimitComparesDeeperLevelsAsAWhole() {
		MExprDiff diff = new MExprDiff(new MNormal("f", new MNormal("g", s("b"))),
				new MNormal("f", new MNormal("g", s("c"))));
		diff.setDepthLimit(1);
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[MExprDiff`Diff[g[b]]]]]", diff.getFirstExpr().toString());
	}

	@Test
	void comparesParsedTextIgnoringParentheses() {
		MExprDiff diff = new MExprDiff("f[(a), b]", "f[a, c]");
		assertEquals("MExprDiff`Root[MExprDiff`TreeDiff[f[a, MExprDiff`Diff[b]]]]", diff.getFirstExpr().toString());
	}
}
