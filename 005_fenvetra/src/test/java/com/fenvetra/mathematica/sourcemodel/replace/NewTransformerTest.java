package com.fenvetra.mathematica.sourcemodel.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Rewriting source text through the replace visitors, as the pattern quick fix does: each match,
 * nested ones too, is replaced by its template with the captures filled in.
 */
class NewTransformerTest {

	@Test
	void nestedMatchesAreRewrittenToo() throws Exception {
		// The inner f[1] is rewritten as well as the outer call.
		assertEquals("g[g[1]]", NewTransformer.create("f[x_]", "g[x]").replaceAllNested("f[f[1]]"));
	}

	@Test
	void theTemplatesParenthesesAroundACaptureAreKept() throws Exception {
		// The template's parentheses stay, so a+b remains grouped under the product.
		assertEquals("2*(a+b)", NewTransformer.create("f[x_]", "2*(x)").replaceAllNested("f[a+b]"));
	}
}
