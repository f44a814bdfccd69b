package com.fenvetra.eclipse.testing.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The testing view's Failure Compare on a failed test's expected and actual output as the run
 * reports them: both are parsed, their parentheses dropped, and the parts that differ are wrapped
 * in the error symbol on both sides, up to the root.
 */
class FailureCompareTest {

	@Test
	void partsThatDifferAreMarkedOnBothSides() {
		// The outer parentheses are dropped in parsing. Only 3 and 4 differ: the differing leaf is
		// wrapped with baseExpr, and every enclosing expression up to the root is wrapped too.
		ExpressionComparator comparator = new ExpressionComparator("Test Failure Comparator", null, "({1, f[2, 3]})", "{1, f[2, 4]}");
		assertEquals("Comparator`rootExpr[Comparator`errorExpr[{1, Comparator`errorExpr[f[2, Comparator`errorExpr[3, Comparator`baseExpr]]]}]]",
				comparator.eExpected.toString());
		assertEquals("Comparator`rootExpr[Comparator`errorExpr[{1, Comparator`errorExpr[f[2, Comparator`errorExpr[4, Comparator`baseExpr]]]}]]",
				comparator.eActual.toString());
	}

	@Test
	void aMissingPartIsPaddedWhereTheEndsStillMatch() {
		// The first and last elements still match, so the missing b is padded with an empty
		// errorExpr at its place.
		ExpressionComparator comparator = new ExpressionComparator("Test Failure Comparator", null, "{a, b, c}", "{a, c}");
		assertEquals("Comparator`rootExpr[Comparator`errorExpr[{a, Comparator`errorExpr[b], c}]]", comparator.eExpected.toString());
		assertEquals("Comparator`rootExpr[Comparator`errorExpr[{a, Comparator`errorExpr[], c}]]", comparator.eActual.toString());
	}

	@Test
	void anExtraPartAfterAMatchingStartIsTheOnlyOneMarked() {
		// The matching start stays unmarked. The side without the extra part gets an empty
		// errorExpr at the end.
		ExpressionComparator comparator = new ExpressionComparator("Test Failure Comparator", null, "{a, b}", "{a, b, c}");
		assertEquals("Comparator`rootExpr[Comparator`errorExpr[{a, b, Comparator`errorExpr[]}]]", comparator.eExpected.toString());
		assertEquals("Comparator`rootExpr[Comparator`errorExpr[{a, b, Comparator`errorExpr[c]}]]", comparator.eActual.toString());
	}
}
