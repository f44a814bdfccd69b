/*
 * Runs single problem detectors on small texts parsed into source models without a running
 * workbench, each detect call receiving the same FULL event. Where a detector reads the project or
 * the file, a dynamic proxy answers only the method it needs by name and returns null for
 * everything else. describe turns each problem into one string holding its message, the source
 * text of its range, its line and its severity, so a test can compare the whole list at once.
 */
package com.fenvetra.eclipse.source.problemdetectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.MEET.editors.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.FunctionTemplateManager;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;
import com.fenvetra.eclipse.source.problemdetectors.suggestions.UndefinedSymbolSuggestionDetector;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * The problem detectors on small source texts, as the project model builder runs them on a whole
 * file: what each marks, with which id and severity, and where (the problem's range and its
 * zero-based line).
 */
class ProblemDetectorsTest {

	static final ProblemDetectorEvent FULL = new ProblemDetectorEvent(-1, -1, true, true);

	/**
	 * Each call builds a fresh document and model, so no parse state is shared between tests.
	 */
	static MathematicaSourceModel model(String text) {
		return new MathematicaSourceModel(new SourceBuffer(new Document(text)), true);
	}

	/** "message @ text of the range, line n, severity s" for each problem */
	static List describe(List problems, String text) {
		List result = new ArrayList();
		for (Object o : problems) {
			IProblem p = (IProblem) o;
			// The range is inclusive at both ends, hence r[1] + 1: for Foo in "Attributes[k] =
			// {Listable, Foo}" the range is {27, 29} and substring(27, 30) gives "Foo".
			int[] r = p.getSourceRange();
			result.add(p.getMessage() + " @ " + text.substring(r[0], r[1] + 1) + ", line " + p.getLineNumber() + ", severity " + p.getSeverityLevel());
		}
		return result;
	}

	/**
	 * Every call on the fake goes to the handler; the handlers below pick their answer by method
	 * name.
	 */
	static Object fake(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(ProblemDetectorsTest.class.getClassLoader(), new Class[] { type }, handler);
	}

	@Test
	void syntaxErrorsAreErrorsOfTheSyntaxMarkerKind() {
		// The second line opens a parenthesis it never closes, so there is a syntax error; only
		// the first problem is checked.
		String text = "x = 1;\ny = (2 + 3\n";
		List problems = new SyntaxErrorProblemDetector().detect(null, model(text), null, FULL);
		assertTrue(problems.size() > 0);
		IProblem p = (IProblem) problems.get(0);
		assertEquals("com.fenvetra.eclipse.MEET.SyntaxErrorMarker", p.getProblemId());
		assertEquals(IProblem.SEVERITY_LEVEL_ERROR, p.getSeverityLevel());
	}

	@Test
	void unusedLocalsAndUnusedArgumentsGoToTheirOwnDetector() {
		String text = "(* f *)\nf[x_, y_] := Module[{a, b}, a = x; a]\n";
		MathematicaSourceModel model = model(text);
		List locals = new UnusedLocalVariableProblemDetector().detect(null, model, null, FULL);
		List arguments = new UnusedArgumentProblemDetector().detect(null, model, null, FULL);
		assertEquals(Arrays.asList(new String[] { "Unused local variable b @ b, line 1, severity 5" }), describe(locals, text));
		assertEquals(Arrays.asList(new String[] { "Unused argument y @ y, line 1, severity 5" }), describe(arguments, text));
		assertEquals(UnusedLocalVariableProblemDetector.PROBLEM_ID, ((IProblem) locals.get(0)).getProblemId());
	}

	@Test
	void contextsLeftOpenAreMismatched() {
		// Begin["`Private`"] has no End[] before EndPackage[], so the problem sits on that Begin,
		// with severity 10 rather than the 5 of the other detectors.
		String text = "BeginPackage[\"P`\"]\nBegin[\"`Private`\"]\ng[x_] := x\nEndPackage[]\n";
		List problems = new ContextMisMatchProblemDetector().detect(null, model(text), null, FULL);
		assertEquals(Arrays.asList(new String[] { "Mismatched context @ Begin[\"`Private`\"], line 1, severity 10" }), describe(problems, text));
	}

	@Test
	void aBeginLeftOpenAroundAClosedOneIsMismatched() {
		String text = "Begin[\"a`\"]\nBegin[\"b`\"]\nEnd[]\n";
		List problems = new ContextMisMatchProblemDetector().detect(null, model(text), null, FULL);
		assertEquals(Arrays.asList(new String[] { "Mismatched context @ Begin[\"a`\"], line 0, severity 10" }), describe(problems, text));
	}

	@Test
	void unknownAttributesInAnAttributesDefinitionAreMarked() {
		// Listable is accepted and Foo is not, so the single problem covers just Foo.
		String text = "Attributes[k] = {Listable, Foo}\n";
		List problems = new AttributesProblemDetector().detect(null, model(text), null, FULL);
		assertEquals(Arrays.asList(new String[] { "'Foo' is not a valid attribute @ Foo, line 0, severity 5" }), describe(problems, text));
	}

	@Test
	void callsAreCheckedAgainstTheirTemplateButDefinitionsAreNot() {
		// Records the toString of each expression passed to checkTemplate, in visiting order, for
		// the last assertion.
		final List checked = new ArrayList();
		final FunctionTemplateManager templates = new FunctionTemplateManager(null) {
			public FunctionTemplateManager.FunctionTemplateError checkTemplate(MNormal expr, MathematicaSourceModel srcModel) {
				checked.add(expr.toString());
				// Only a call to g whose length is not 2 fails, e.g. g[1] with length 1; its range
				// comes from the model, so describe shows "g[1]".
				if (((MSymbol) expr.head()).symbolName().equals("g") && expr.length() != 2) {
					return new FunctionTemplateManager.FunctionTemplateError("Missing arguments", srcModel.getSourceRange(expr), "g takes 2", "g takes 2 arguments");
				}
				return null;
			}
		};
		// The project answers getFunctionTemplateManager with the manager above and null for every
		// other method.
		MathematicaProjectModel project = (MathematicaProjectModel) fake(MathematicaProjectModel.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return "getFunctionTemplateManager".equals(method.getName()) ? templates : null;
			}
		});
		String text = "g[x_, y_] := x + y\ng[1] /; h[2]\n";
		MathematicaSourceModel model = model(text);
		List problems = new ArrayList();
		// The visitor adds its problems to the list passed in as it walks the root expressions.
		model.visitRootExpressionsBetween(new SemanticVisitor(false, problems, project, model), -1, -1);
		assertEquals(Arrays.asList(new String[] { "g takes 2 @ g[1], line 1, severity 5" }), describe(problems, text));
		// the left side g[x_, y_] of the definition is not a call
		assertEquals(Arrays.asList(new String[] { "g[x_, y_] := x + y", "x + y", "g[1] /; h[2]", "g[1]", "h[2]" }), checked);
	}

	@Test
	void undefinedSymbolsAreSuggestedAtEachUse() {
		// myFunction is defined, while its misspelling myFuncton is used twice, once as a head and
		// once as an argument of Sin; MyOwn is neither defined nor listed as a system symbol, yet
		// the expected list holds no entry for it.
		String text = "myFunction[x_] := x^2\nmyFuncton[3] + Sin[myFuncton]\nMyOwn[1]\n";
		MathematicaProjectModel project = (MathematicaProjectModel) fake(MathematicaProjectModel.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Power, Plus, SetDelayed, Pattern and Blank are the heads that x^2, +, := and x_
				// parse into, so listing them keeps them from being reported.
				return "getAllSystemSymbols".equals(method.getName()) ? Arrays.asList(new String[] { "Sin", "Power", "Plus", "SetDelayed", "Pattern", "Blank" }) : null;
			}
		});
		IResource file = (IResource) fake(IResource.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return "getName".equals(method.getName()) ? "undefined.m" : null;
			}
		});
		List problems = new UndefinedSymbolSuggestionDetector().detect(file, model(text), project, FULL);
		assertEquals(Arrays.asList(new String[] { "Undefined symbol 'myFuncton' @ myFuncton, line 1, severity 0",
				"Undefined symbol 'myFuncton' @ myFuncton, line 1, severity 0" }), describe(problems, text));
		IResource test = (IResource) fake(IResource.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return "getName".equals(method.getName()) ? "undefined.mt" : null;
			}
		});
		// The same text in a file whose name ends in .mt yields an empty list, so the file name
		// returned by getName decides whether anything is reported.
		assertEquals(Collections.EMPTY_LIST, new UndefinedSymbolSuggestionDetector().detect(test, model(text), project, FULL));
	}
}
