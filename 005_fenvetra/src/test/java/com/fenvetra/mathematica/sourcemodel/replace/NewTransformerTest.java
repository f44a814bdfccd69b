package com.fenvetra.mathematica.sourcemodel.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Rewriting source text through the replace visitors, as the pattern quick fix and pattern replace
 * do: each match is replaced by its template with the captures filled in, the rest of the text
 * kept as written.
 */
class NewTransformerTest {

	@Test
	void everyMatchIsRewrittenByItsTemplate() throws Exception {
		NewTransformer t = NewTransformer.create("f[x_]", "g[x, x]");
		assertEquals("a = g[1, 1];  (* kept *)\nb = g[y + 1, y + 1] + h[2]",
				t.replaceAll("a = f[1];  (* kept *)\nb = f[y + 1] + h[2]"));
	}

	@Test
	void nestedMatchesAreRewrittenToo() throws Exception {
		assertEquals("g[g[1]]", NewTransformer.create("f[x_]", "g[x]").replaceAllNested("f[f[1]]"));
	}
}
