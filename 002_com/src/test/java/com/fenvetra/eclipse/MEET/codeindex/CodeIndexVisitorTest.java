/*
 * Parses each text with MExprParser, walks the tree with a CodeIndexVisitor named after that file,
 * and searches the definitions it collected for a function name. Texts are searched in the order
 * given, and the first match wins.
 */
package com.fenvetra.eclipse.MEET.codeindex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvetra.mexprparser.MExprParser;

import java.io.StringReader;
import java.util.Enumeration;

import org.junit.jupiter.api.Test;

/**
 * What the code index records of each file: the definitions CodeIndexVisitor finds, with the file
 * and offset that Find Definition opens.
 */
class CodeIndexVisitorTest {

	static final String TEST_M = "square[x_] := x^2\nresult = helper[3]\n";

	static final String OTHER_M = "(* Helper definitions in a second file *)\n\nhelper[x_] := x + 1\n";

	/**
	 * names and texts are parallel arrays: names[i] is the file name reported for texts[i]. The
	 * method gives null when no text defines the function.
	 */
	static DefinitionLocator find(String function, String[] names, String[] texts) {
		for (int i = 0; i < texts.length; i++) {
			CodeIndexVisitor visitor = new CodeIndexVisitor(names[i]);
			new MExprParser().generate(new StringReader(texts[i])).accept(visitor);
			for (Enumeration e = visitor.getFunctionDefinitions(); e.hasMoreElements();) {
				DefinitionLocator locator = (DefinitionLocator) e.nextElement();
				if (function.equals(locator.getFunction())) {
					return locator;
				}
			}
		}
		return null;
	}

	@Test
	void definitionIsFoundInTheSecondFile() {
		String[] names = { "Test.m", "Other.m" };
		DefinitionLocator helper = find("helper", names, new String[] { TEST_M, OTHER_M });
		assertEquals("Other.m", helper.getFilename());
		// The position is an offset into that file's own text. Here it is 43: the comment line has
		// 41 characters, plus two newlines.
		assertEquals(OTHER_M.indexOf("helper"), helper.getPosition());
		assertEquals("helper[x_]", helper.getFunctionTemplate());
		// "result = helper[3]" is a plain assignment, and the test expects no definition entry
		// named result for it.
		assertNull(find("result", names, new String[] { TEST_M, OTHER_M }));
	}

	@Test
	void packageDefinitionsCarryTheirContext() {
		String text = "BeginPackage[\"Geometry`\"]\narea::usage = \"area[r] is the area\"\nBegin[\"`Private`\"]\n"
				+ "area[r_] := Pi r^2\nEnd[]\nEndPackage[]\n";
		DefinitionLocator area = find("area", new String[] { "Geometry.m" }, new String[] { text });
		// The package name comes from BeginPackage even though the definition sits inside
		// Begin["`Private`"]. The position points at the definition, not at the usage message on
		// the line above.
		assertEquals("Geometry`", area.getPackageName());
		assertEquals(text.indexOf("area[r_]"), area.getPosition());
	}
}
