/*
 * Tests the DSE format checker with SPEC, whose root rule accepts Switch with a single string
 * literal "on" or "off" and which is restricted to the head Switch. The first test parses three
 * root expressions into a source model and checks that only the two Switch calls are checked, in
 * source order, and that the second one fails. The second shows that a file without Switch is not
 * applicable, and the third registers two formats for one file through DSEFormatManager and reads
 * both back from FilenameToSymbols.
 */
package com.fenvetra.dse.formatchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.MEET.editors.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.FilenameToSymbols;
import com.fenvetra.eclipse.source.problemdetectors.DSEFormatManager;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * The DSE format checker as the DSE format problem detector runs it: a format spec restricted to a
 * head checks each expression with that head against its root rule.
 */
class DSEFormatTest {

	/**
	 * Name, Validation and RuleErrorMessages are what getFormatName, isValidating and
	 * errorMessageForRule return in the first test; RestrictTo is what makes isApplicable depend
	 * on a Switch being present in the model.
	 */
	static final String SPEC = "FormatSpec[\n"
			+ "  Name -> \"Switches\",\n"
			+ "  Validation -> On,\n"
			+ "  RootRule -> SwitchRule,\n"
			+ "  RestrictTo[Head -> \"Switch\"],\n"
			+ "  ExpressionSpec[\n"
			+ "    SwitchRule -> ExprLiteral[\"Switch\", StringLiteral[\"on\"] | StringLiteral[\"off\"]]\n"
			+ "  ],\n"
			+ "  RuleErrorMessages[SwitchRule -> \"A switch is on or off\"]\n"
			+ "]\n";

	@Test
	void eachExpressionOfTheRestrictedHeadIsChecked() {
		// Of the three root expressions, x = 1 has another head and gets no result, so check
		// returns two: Switch["on"] matches the rule and Switch["maybe"] does not.
		String text = "Switch[\"on\"]\nx = 1\nSwitch[\"maybe\"]\n";
		MathematicaSourceModel model = new MathematicaSourceModel(new SourceBuffer(new Document(text)), true);
		DSEFormat format = new DSEFormat(SPEC);
		assertEquals("Switches", format.getFormatName());
		assertTrue(format.isValidating());
		assertTrue(format.isApplicable("a.m", "m", model));
		List results = format.check(model);
		assertEquals(2, results.size());
		DSESpec.ResultObject good = (DSESpec.ResultObject) results.get(0);
		DSESpec.ResultObject bad = (DSESpec.ResultObject) results.get(1);
		assertTrue(good.isCorrect());
		assertEquals(false, bad.isCorrect());
		// the range holds token indexes, which the detector turns into the token's characters
		assertEquals(text.indexOf("Switch[\"maybe\"]"), model.getToken(bad.getSourceRange()[0]).getCharStart());
		assertEquals("A switch is on or off", format.errorMessageForRule("SwitchRule"));
	}

	@Test
	void aFormatForAnotherHeadDoesNotApply() {
		MathematicaSourceModel model = new MathematicaSourceModel(new SourceBuffer(new Document("x = 1\n")), true);
		assertEquals(false, new DSEFormat(SPEC).isApplicable("a.m", "m", model));
	}

	@Test
	void bothFormatsUsedInAFileAreRegisteredForIt() {
		// The second format is SPEC with its name replaced by "Toggles"; after the file is reset,
		// both names must be keys for the path, so registering a second format for a file keeps
		// the first.
		DSEFormatManager.putFormat(null, new DSEFormat(SPEC));
		DSEFormatManager.putFormat(null, new DSEFormat(SPEC.replace("Switches", "Toggles")));
		DSEFormatManager.resetFile("/p/both.m");
		DSEFormatManager.register("/p/both.m", "Switches");
		DSEFormatManager.register("/p/both.m", "Toggles");
		// Set.of compares the keys as an unordered set, so the registration order does not matter.
		assertEquals(Set.of("Switches", "Toggles"), FilenameToSymbols.getSymbolsOfDSEsInFile("/p/both.m").keySet());
	}
}
