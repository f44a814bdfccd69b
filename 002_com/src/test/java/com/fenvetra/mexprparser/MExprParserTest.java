package com.fenvetra.mexprparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.mexpr.IMExprToken;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MString;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The parser on one input per operator family, its token list, and its recovery from errors.
 */
class MExprParserTest {

	static String fullForm(MExpr e) {
		if (e.normalQ()) {
			StringBuilder b = new StringBuilder(fullForm(e.head())).append('[');
			for (int i = 1; i <= e.length(); i++) {
				b.append(i > 1 ? ", " : "").append(fullForm(e.part(i)));
			}
			return b.append(']').toString();
		}
		if (e instanceof MString) {
			return "\"" + ((MString) e).toJavaString() + "\"";
		}
		return e.toString();
	}

	static String parse(String input) {
		MExprParser parser = new MExprParser();
		MExpr e = parser.generate(input);
		assertFalse(parser.isParseError(), input);
		return fullForm(e);
	}

	@Test
	void arithmetic() {
		assertEquals("Plus[a, Times[b, c], Divide[d, e], Power[f, Power[g, h]]]",
				parse("a + b c + d/e + f^g^h"));
		assertEquals("Subtract[Minus[Power[2, 2]], -3]", parse("-2^2 - -3"));
		assertEquals("Dot[a, b, NonCommutativeMultiply[c, d]]", parse("a.b.c**d"));
	}

	@Test
	void comparisonAndLogic() {
		assertEquals("Or[And[Equal[a, b, c], Not[SameQ[d, e]]], Less[f, g]]",
				parse("a == b == c && !d === e || f < g"));
	}

	@Test
	void patterns() {
		assertEquals("Condition[PatternTest[Pattern[x, Blank[Integer]], Positive], Greater[x, 0]]",
				parse("x_Integer?Positive /; x > 0"));
		assertEquals("f[Pattern[a, BlankSequence[]], Pattern[b, BlankNullSequence[]], "
				+ "Optional[Pattern[c, Blank[]]], Optional[Pattern[d, Blank[]], 1], "
				+ "Pattern[e, Alternatives[Blank[h], Repeated[k]]], RepeatedNull[Blank[]]]",
				parse("f[a__, b___, c_., d_:1, e:_h|k.., _...]"));
	}

	@Test
	void assignments() {
		assertEquals("CompoundExpression[Set[a, Set[b, 1]], SetDelayed[f[Pattern[x, Blank[]]], x], "
				+ "TagSetDelayed[g, h[g], 2], UpSet[k[u], 3], Unset[a], AddTo[c, 1], Null]",
				parse("a = b = 1; f[x_] := x; g /: h[g] := 2; k[u] ^= 3; a =.; c += 1;"));
	}

	@Test
	void rulesAndReplacement() {
		assertEquals("ReplaceRepeated[ReplaceAll[x, List[Rule[a, Rule[b, c]], RuleDelayed[d, e]]], Rule[f, g]]",
				parse("x /. {a -> b -> c, d :> e} //. f -> g"));
	}

	@Test
	void functionalOperators() {
		assertEquals("Function[Plus[Slot[1], SlotSequence[1], Slot[2]]]", parse("# + ## + #2 &"));
		assertEquals("h[f[g[x]]]", parse("f @ g @ x // h"));
		assertEquals("Map[f, Apply[g, ApplyOne[h, x]]]", parse("f /@ g @@ h @@@ x"));
		assertEquals("j[a, b]", parse("a ~j~ b"));
		assertEquals("Derivative[f][x]", parse("f'[x]"));
		assertEquals("StringJoin[\"a\", \"b\", \"c\"]", parse("\"a\" <> \"b\" <> \"c\""));
	}

	@Test
	void bracketsAndGroups() {
		assertEquals("Part[f[x][y], 1, Span[2, -1]]", parse("f[x][y][[1, 2;;-1]]"));
		assertEquals("Times[Parenthesis[Plus[a, b]], List[], Association[Rule[k, 1]]]",
				parse("(a + b) {} <|k -> 1|>"));
	}

	@Test
	void atomsAndMiscellaneous() {
		assertEquals("Package[MessageName[f, \"usage\"], Get[\"Pkg`\"], Put[x, \"out.m\"], "
				+ "List[16^^FF, 1.5`20, 2.*^-3, \"a\"b\", a`b`c, \\[Alpha]x, \\!\\(x\\^2\\), Out[-2], Increment[i]]]",
				parse("f::usage\n<< Pkg`\nx >> out.m\n"
						+ "{16^^FF, 1.5`20, 2.*^-3, \"a\\\"b\", a`b`c, \\[Alpha]x, \\!\\(x\\^2\\), %%, i++}"));
	}

	@Test
	void tokensCarryTypesAndOffsets() throws Exception {
		MExprTokenStream stream = new MExprTokenStream(
				new MExprANTLRLexer(new StringReader("f[x,\n y] (* c *)\nz")), true);
		List types = new ArrayList();
		IMExprToken tok;
		do {
			tok = (IMExprToken) stream.nextToken();
			types.add(tok.getType() + "@" + tok.getCharStart() + "-" + tok.getCharEnd() + "#"
					+ tok.getTokenIndex());
		} while (tok.getType() != 1);
		// the line break inside the brackets is no token; the one after the comment is (type 4)
		assertEquals("[86@0-0#0, 74@1-1#1, 86@2-2#2, 77@3-3#3, 86@6-6#4, 75@7-7#5, 140@9-15#6, "
				+ "4@16-16#7, 86@17-17#8, 1@18-18#9]", types.toString());
	}

	static class Recorder implements ErrorListener {
		List errors = new ArrayList();

		public void errorHappened(String msg, String tokenText, int type, IMExprToken start,
				IMExprToken end) {
			errors.add(type + "@" + start.getCharStart() + "-" + end.getCharEnd());
		}

		public void seriousParseError(String msg) {
			errors.add("serious");
		}
	}

	static MExpr parseTokens(String input, Recorder recorder) throws Exception {
		MExprTokenStream stream = new MExprTokenStream(
				new MExprANTLRLexer(new StringReader(input)), true);
		stream.setTokenWarnings(true);
		List tokens = new ArrayList();
		IMExprToken tok;
		do {
			tok = (IMExprToken) stream.nextToken();
			tokens.add(tok);
		} while (tok.getType() != 1);
		TokenStreamToListAdapter adapter = new TokenStreamToListAdapter(tokens);
		MExprANTLRParser parser = new MExprANTLRParser(adapter);
		parser.setErrorListener(recorder);
		adapter.setErrorListener(recorder);
		return parser.topexpr();
	}

	@Test
	void unclosedBracketIsReportedAndStillGivesATree() throws Exception {
		Recorder recorder = new Recorder();
		MExpr e = parseTokens("g[1]\nf[a, {b, c}\n", recorder);
		// type 8: the bracket at offset 6 is missing its ], reported up to the last token read
		assertEquals("[8@6-15]", recorder.errors.toString());
		assertEquals("Package[g[1], f[a, List[b, c]]]", fullForm(e));
		// node ranges are token indices: f[...] runs from token 5 (f) to token 13 (})
		assertEquals(5, e.part(2).getCharStart());
		assertEquals(13, e.part(2).getCharEnd());
		assertTrue(e.part(2).isError());
	}

	@Test
	void strayOperatorAndCloserAreReported() throws Exception {
		Recorder recorder = new Recorder();
		MExpr e = parseTokens("* 2)\ny = f[a,]", recorder);
		// * has no argument on its left (1), ) has no opening (7), the empty argument is Null (16)
		assertEquals("[1@0-0, 7@3-3, 16@12-12]", recorder.errors.toString());
		assertEquals("Package[Times[Null, 2], Set[y, f[a, Null]]]", fullForm(e));
	}

	@Test
	void unterminatedStringIsATokenError() {
		MExprParser parser = new MExprParser();
		MExpr e = parser.generate("a + \"abc");
		assertTrue(parser.isParseError());
		assertTrue(parser.recognitionError());
		assertEquals(4, parser.getCharPosition());
		assertEquals("Plus[a, Null]", fullForm(e));
	}
}
