/*
 * Tests the pattern matcher through one helper, which compiles a pattern string, matches it
 * against a single input expression and reads back one named capture as text. Each test pairs
 * inputs that match with inputs that do not. Together they cover blanks with heads, sequence
 * blanks, repeated names, alternatives, Except, optional defaults, conditions, pattern tests and
 * the built-ins a condition calls.
 */
package com.fenvetra.mathematica.sourcemodel.matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The pattern matcher under the pattern problem detector, pattern search and pattern replace: a
 * pattern in Mathematica syntax against one expression, with the parts its names capture.
 */
class MatcherTest {

	/** the capture of name when pattern matches input, "no match" otherwise */
	static String capture(String pattern, String input, String name) {
		MatchResult result = Matcher.create(pattern).matchSingle(input);
		// A null result means no match; the fixed string lets a single assertEquals cover both
		// outcomes.
		if (result == null) {
			return "no match";
		}
		// String.valueOf gives the text "null" for a null capture instead of throwing.
		return String.valueOf(result.getCapture(name));
	}

	@Test
	void blanksMatchAnyExpressionOrOneWithTheGivenHead() {
		assertEquals("3", capture("f[_, x_Integer]", "f[a, 3]", "x"));
		assertEquals("no match", capture("f[_, x_Integer]", "f[a, b]", "x"));
		assertEquals("no match", capture("f[_, x_]", "g[a, b]", "x"));
	}

	@Test
	void sequencesTakeAsManyArgumentsAsTheRestLeave() {
		// x__ needs at least one argument and y_ exactly one, so of three arguments x takes the
		// first two, shown as a Matcher`Sequence.
		assertEquals("Matcher`Sequence[1, 2]", capture("f[x__, y_]", "f[1, 2, 3]", "x"));
		assertEquals("3", capture("f[x__, y_]", "f[1, 2, 3]", "y"));
		// x___ may be empty: y_ takes the only argument and x is an empty sequence.
		assertEquals("Matcher`Sequence[]", capture("f[x___, y_]", "f[3]", "x"));
		// x__ and y_ need at least two arguments between them, so one is too few.
		assertEquals("no match", capture("f[x__, y_]", "f[3]", "y"));
	}

	@Test
	void aSequenceWithATestInParenthesesTakesItsArguments() {
		// The test applies to the whole sequence: 1 and 2 pass NumberQ, and a is left for y.
		assertEquals("Matcher`Sequence[1, 2]", capture("f[(x__?NumberQ), y_]", "f[1, 2, a]", "x"));
	}

	@Test
	void aNameUsedTwiceMustMatchTheSameExpression() {
		assertEquals("1", capture("f[x_, x_]", "f[1, 1]", "x"));
		assertEquals("no match", capture("f[x_, x_]", "f[1, 2]", "x"));
	}

	@Test
	void alternativesMatchAnyOfTheirPatterns() {
		assertEquals("b", capture("h[x : (a | b)]", "h[b]", "x"));
		assertEquals("no match", capture("h[x : (a | b)]", "h[c]", "x"));
	}

	@Test
	void exceptMatchesWhatItsPatternDoesNotAndKeepsNoBindingOfIt() {
		// The x inside Except binds nothing, so the outer x_ is free to take 5; {2, 3} is not of
		// the form {x_, 1}.
		assertEquals("5", capture("{Except[{x_, 1}], x_}", "{{2, 3}, 5}", "x"));
		assertEquals("no match", capture("{Except[{x_, 1}], x_}", "{{2, 1}, 5}", "x"));
	}

	@Test
	void anOptionalArgumentTakesItsDefaultWhenLeftOut() {
		// With one argument, y takes its default of 0.
		assertEquals("0", capture("f[x_, y_ : 0]", "f[1]", "y"));
		assertEquals("2", capture("f[x_, y_ : 0]", "f[1, 2]", "y"));
	}

	@Test
	void conditionsAndPatternTestsAreEvaluatedOnTheMatch() {
		assertEquals("2", capture("f[x_ /; x === 2]", "f[2]", "x"));
		assertEquals("no match", capture("f[x_ /; x === 2]", "f[3]", "x"));
		assertEquals("2.5", capture("f[x_?NumberQ]", "f[2.5]", "x"));
		assertEquals("no match", capture("f[x_?NumberQ]", "f[a]", "x"));
	}

	@Test
	void theBuiltInsAConditionCallsAreEvaluated() {
		assertEquals("a", capture("f[x_ /; Not[StringQ[x]]]", "f[a]", "x"));
		assertEquals("no match", capture("f[x_ /; Not[StringQ[x]]]", "f[\"a\"]", "x"));
		assertEquals("{1, 2}", capture("f[x_ /; Head[x] === List]", "f[{1, 2}]", "x"));
		assertEquals("{{1, 2}, {3, 4}}", capture("f[m_ /; Dimensions[m] == {2, 2}]", "f[{{1, 2}, {3, 4}}]", "m"));
		assertEquals("no match", capture("f[m_ /; Dimensions[m] == {2, 2}]", "f[{{1, 2}, {3}}]", "m"));
		// A list whose elements are all rules, with -> or :>, counts as options; the bare b below
		// does not.
		assertEquals("{a -> 1, \"b\" :> 2}", capture("f[o_ /; OptionQ[o]]", "f[{a -> 1, \"b\" :> 2}]", "o"));
		assertEquals("no match", capture("f[o_ /; OptionQ[o]]", "f[{a -> 1, b}]", "o"));
		assertEquals("2", capture("f[x_, y_ /; x != y]", "f[1, 2]", "y"));
		assertEquals("no match", capture("f[x_, y_ /; x =!= y]", "f[1, 1]", "y"));
		assertEquals("\"ab\"", capture("f[s_ /; StringMatchQ[s, \"ab\"]]", "f[\"ab\"]", "s"));
		assertEquals("g[1]", capture("f[x_ /; ToExpression[ToString[x]] === x]", "f[g[1]]", "x"));
		// a condition that stays symbolic is not True
		assertEquals("no match", capture("f[x_ /; unknown[x]]", "f[1]", "x"));
	}
}
