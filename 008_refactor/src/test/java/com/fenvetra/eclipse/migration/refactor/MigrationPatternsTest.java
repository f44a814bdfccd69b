/*
 * Checks the migration pattern definitions two ways, with each definition written as one
 * "category: pattern :> template" string. The first test pins a few definitions by position, runs
 * one pattern over parsed source and rewrites that source with its template. The second test
 * builds the same strings from the patternProblem elements of plugin.xml and requires the two
 * lists to be equal in order. startPlugin must run before either test so that Activator.getDefault
 * returns a started instance.
 */
package com.fenvetra.eclipse.migration.refactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.migration.Activator;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition;
import com.fenvetra.mathematica.sourcemodel.matcher.Match;
import com.fenvetra.mathematica.sourcemodel.matcher.Pattern;
import com.fenvetra.mathematica.sourcemodel.replace.NewTransformer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The migration patterns as the plug-in ships them: TextResources/NotebookCompatibility.m read
 * through the plug-in's bundle (a stand-in whose entries are the built plug-in's files), and the
 * same patterns contributed to the pattern problem detector in plugin.xml.
 */
class MigrationPatternsTest {

	@BeforeAll
	static void startPlugin() throws Exception {
		// The proxy answers only getEntry, turning a bundle-relative path such as "a/b.m" into the
		// class path resource "/a/b.m". Every other method returns null, which throws
		// NullPointerException for methods with a primitive return type.
		final Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getEntry") ? MigrationPatternsTest.class.getResource("/" + args[0]) : null);
		// The context answers getBundle with the proxy above and returns null for every other
		// call.
		BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class[] { BundleContext.class },
				(proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null);
		// start sets the static shared instance, and it stays set for the whole class because stop
		// is never called.
		new Activator().start(context);
	}

	/** "category: pattern :> template" of each definition */
	static List describe(Iterator defs) {
		// There is one string per definition in iteration order, so both tests compare by
		// position. An empty iterator gives an empty list.
		List result = new ArrayList();
		while (defs.hasNext()) {
			PatternProblemDefinition def = (PatternProblemDefinition) defs.next();
			result.add(def.getCategory() + ": " + def.getPattern() + " :> " + def.getTemplate());
		}
		return result;
	}

	@Test
	void aPatternOfTheFileFlagsOldCodeAndItsReplacementMigratesIt() throws Exception {
		// The definitions are copied into a list so that one can be taken by index below.
		List defs = new ArrayList(MigrationPatterns.getAllPatterns());
		List described = describe(defs.iterator());
		assertEquals(8, described.size());
		assertEquals("Dates: Date[] :> DateList[]", described.get(0));
		// a parenthesized pattern is unwrapped
		assertEquals("Graphics Options: TextStyle -> style_ :> BaseStyle -> style", described.get(7));
		// The definition at index 4 carries id "14", so ids are not positions.
		PatternProblemDefinition def = (PatternProblemDefinition) defs.get(4);
		assertEquals("Random Numbers: Random[Integer, {min_, max_}] :> RandomInteger[{min, max}]", described.get(4));
		assertEquals("14", def.getId());

		// Only the first call can match Random[Integer, {min_, max_}], because Random[] has no
		// arguments.
		String text = "r = Random[Integer, {1, 6}];\ns = Random[]\n";
		MathematicaSourceModel model = new MathematicaSourceModel(new SourceBuffer(new Document(text)), true);
		List matches = Pattern.create(def.getPattern()).match(model);
		assertEquals(1, matches.size());
		// The range's end is inclusive, hence the +1. "r = " is 4 characters and the call is 23,
		// so the range is 4..26 and substring(4, 27) returns the call.
		int[] range = ((Match) matches.get(0)).getExpression().getSourceRangeCorrect();
		assertEquals("Random[Integer, {1, 6}]", text.substring(range[0], range[1] + 1));
		// min and max bind to 1 and 6 and are put into the template. The unmatched Random[] line
		// stays as it is.
		assertEquals("r = RandomInteger[{1, 6}];\ns = Random[]\n", NewTransformer.create(def.getPattern(), def.getTemplate()).replaceAllNested(text));
	}

	@Test
	void theDetectorIsGivenThePatternsOfTheFile() throws Exception {
		// This collects every patternProblem element anywhere in plugin.xml read from the class
		// path.
		NodeList problems = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(MigrationPatternsTest.class.getResourceAsStream("/plugin.xml")).getElementsByTagName("patternProblem");
		List contributed = new ArrayList();
		for (int i = 0; i < problems.getLength(); i++) {
			Element e = (Element) problems.item(i);
			// Each element must sit directly under an extension whose point is the pattern
			// detector's.
			assertEquals("com.fenvetra.eclipse.source.PatternProblemDetector", ((Element) e.getParentNode()).getAttribute("point"));
			// Only the first templateQuickFix is read. An element without one makes item(0) null
			// and fails the test.
			String template = e.getElementsByTagName("templateQuickFix").item(0).getTextContent();
			contributed.add(e.getAttribute("categoryId") + ": " + e.getAttribute("pattern") + " :> " + template);
		}
		// The whole list is compared, so plugin.xml must give the same definitions in the same
		// order.
		assertEquals(describe(MigrationPatterns.getAllPatterns().iterator()), contributed);
	}
}
