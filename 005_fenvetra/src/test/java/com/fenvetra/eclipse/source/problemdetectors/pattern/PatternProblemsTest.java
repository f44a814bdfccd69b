/*
 * Parses one stored pattern problem definition with the preference page's reader and checks the
 * fields it yields. It then compiles the definition's pattern and matches it against a parsed
 * source model. The whole match and its restricted capture are mapped back to text through their
 * inclusive source ranges.
 */
package com.fenvetra.eclipse.source.problemdetectors.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblem;
import com.fenvetra.eclipse.source.preferences.PatternProblemFixesPage;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition;
import com.fenvetra.mathematica.sourcemodel.matcher.Match;
import com.fenvetra.mathematica.sourcemodel.matcher.Pattern;

import java.util.List;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * Pattern problems as the pattern problem detector finds them: a definition as the Pattern
 * Problems page stores it, and its pattern matched against a file.
 */
class PatternProblemsTest {

	@Test
	void aStoredDefinitionMarksEachMatchOrTheCaptureItIsRestrictedTo() {
		// Entries in the stored form are separated by a comma and a newline. No severity entry
		// appears, yet the definition reports warning level below.
		String stored = "PatternProblemAndFix[\nPatternContent[Print[x_]\n],\nEnabled[true\n],\nFixTemplate[\"Echo[x]\"\n],\n"
				+ "RestrictWarningTo[x\n],\nId[\"my.print\"\n],\nWarningMessage[\"Print left in code\"\n],\nCategoryId[\n]\n] \n";
		List defs = PatternProblemFixesPage.getPatternProblemDefinitionsFromString(stored);
		assertEquals(1, defs.size());
		PatternProblemDefinition def = (PatternProblemDefinition) defs.get(0);
		assertEquals("my.print", def.getId());
		assertEquals("Print left in code", def.getMessage());
		assertEquals("Echo[x]", def.getTemplate());
		assertEquals(IProblem.SEVERITY_LEVEL_WARNING, def.getSeverity());

		String text = "r = 1;\nPrint[r + 1]\n";
		MathematicaSourceModel model = new MathematicaSourceModel(new SourceBuffer(new Document(text)), true);
		List matches = Pattern.create(def.getPattern()).match(model);
		assertEquals(1, matches.size());
		Match match = (Match) matches.get(0);
		// The range's end is inclusive, hence the +1: "r = 1;\n" is 7 characters, so Print[r + 1]
		// spans 7 to 18 and substring(7, 19) gives it.
		int[] whole = match.getExpression().getSourceRangeCorrect();
		assertEquals("Print[r + 1]", text.substring(whole[0], whole[1] + 1));
		// The capture named by RestrictWarningTo is trimmed before lookup; x is bound to r + 1,
		// which spans 13 to 17, after the six characters of Print[.
		int[] restricted = ((Expression) match.getCapture(def.getRestrictTo().trim()).get(0)).getSourceRangeCorrect();
		assertEquals("r + 1", text.substring(restricted[0], restricted[1] + 1));
	}
}
