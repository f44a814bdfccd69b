package com.fenvetra.eclipse.source.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Format as the editor action runs it on the whole text: a badly indented function is re-indented
 * by one tab a level, a tab being the editor's tab width.
 */
class FormatTest {

	@Test
	void aBadlyIndentedFunctionIsReindented() {
		String text = "square[x_] :=\nModule[{y = x},\n          y^2\n     ]\n";
		// 4 is the tab width. The output indents with one tab character per nesting level, and the
		// closing bracket goes back to the level of Module.
		assertEquals("square[x_] :=\n\tModule[{y = x},\n\t\ty^2\n\t]\n", new Format().formatText(text, 4));
		// text that does not parse is left as it is
		assertEquals("f[", new Format().formatText("f[", 4));
	}
}
