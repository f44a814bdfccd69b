/*
 * Checks how MExprParser groups arithmetic, printing results in full form, and how the lower-level
 * ANTLR parser recovers from errors. fullForm rewrites a normal expression as head[part, ...]
 * recursively so precedence shows as nesting. For error cases, parseTokens first lexes every token
 * into a list, then parses that list through TokenStreamToListAdapter with one Recorder attached
 * to both adapter and parser, so each error is kept as type@start-end.
 */
package com.fenvetra.mexprparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.mexpr.IMExprToken;
import com.fenvetra.mexpr.MExpr;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The parser's precedence and grouping of arithmetic, and its recovery from errors.
 */
class MExprParserTest {

	/**
	 * Recurses over the head and parts 1 to length; atoms print with their own toString, so a
	 * number such as -3 appears as written.
	 */
	static String fullForm(MExpr e) {
		if (e.normalQ()) {
			StringBuilder b = new StringBuilder(fullForm(e.head())).append('[');
			for (int i = 1; i <= e.length(); i++) {
				b.append(i > 1 ? ", " : "").append(fullForm(e.part(i)));
			}
			return b.append(']').toString();
		}
		return e.toString();
	}

	static String parse(String input) {
		MExprParser parser = new MExprParser();
		MExpr e = parser.generate(input);
		// The input is the assertion message, so a failing case names its text.
		assertFalse(parser.isParseError(), input);
		return fullForm(e);
	}

	@Test
	void arithmetic() {
		assertEquals("Plus[a, Times[b, c], Divide[d, e], Power[f, Power[g, h]]]",
				parse("a + b c + d/e + f^g^h"));
		// Power binds tighter than unary minus, so -2^2 is Minus[Power[2, 2]], while - -3
		// subtracts the number -3.
		assertEquals("Subtract[Minus[Power[2, 2]], -3]", parse("-2^2 - -3"));
		// The dots form one flat Dot, and c**d forms its own node inside it.
		assertEquals("Dot[a, b, NonCommutativeMultiply[c, d]]", parse("a.b.c**d"));
	}

	/**
	 * Records errors in report order: each ordinary one as type@charStart of the first
	 * token-charEnd of the last, each serious one as the word serious.
	 */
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
		// Token warnings are switched on before any token is read.
		stream.setTokenWarnings(true);
		List tokens = new ArrayList();
		IMExprToken tok;
		// Reads until a token of type 1 arrives; that final token is kept in the list as well.
		do {
			tok = (IMExprToken) stream.nextToken();
			tokens.add(tok);
		} while (tok.getType() != 1);
		TokenStreamToListAdapter adapter = new TokenStreamToListAdapter(tokens);
		MExprANTLRParser parser = new MExprANTLRParser(adapter);
		parser.setErrorListener(recorder);
		// The same recorder on adapter and parser puts errors from both into one list.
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
		// The node whose bracket is never closed is flagged as an error.
		assertTrue(e.part(2).isError());
	}

	@Test
	void strayOperatorAndCloserAreReported() throws Exception {
		Recorder recorder = new Recorder();
		MExpr e = parseTokens("* 2)\ny = f[a,]", recorder);
		// * has no argument on its left (1), ) has no opening (7), the empty argument is Null (16)
		assertEquals("[1@0-0, 7@3-3, 16@12-12]", recorder.errors.toString());
		// The stray ) leaves no trace and parsing goes on with the next line; the * lacking a left
		// operand gets Null there.
		assertEquals("Package[Times[Null, 2], Set[y, f[a, Null]]]", fullForm(e));
	}

	@Test
	void unterminatedStringIsATokenError() {
		MExprParser parser = new MExprParser();
		MExpr e = parser.generate("a + \"abc");
		// The unterminated string fails in recognition, not only as a parse error.
		assertTrue(parser.isParseError());
		assertTrue(parser.recognitionError());
		// Position 4 is where the opening quote stands in a + "abc.
		assertEquals(4, parser.getCharPosition());
		// The operand that could not be read becomes Null.
		assertEquals("Plus[a, Null]", fullForm(e));
	}
}
