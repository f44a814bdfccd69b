/*
 * Runs the three test ID detectors over four tests and checks each problem's message, text and
 * line, then replays Fix Test IDs by hand. The second test subclasses MEETPlugin to hand out an
 * in-memory preference store, a context registry and a template store holding the first template
 * of templates/templates.xml, plus a workbench whose window answers null to everything. It turns
 * each detected problem into a marker on a proxy file. It then runs the empty-ID and missing-ID
 * quick fixes and FixTestIDs.run, and checks for four distinct IDs and no problems left. All
 * platform objects are java.lang.reflect.Proxy instances that answer only the calls the code under
 * test makes.
 */
package com.fenvetra.eclipse.testing.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickFixCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.templates.MathematicaContextType;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblem;
import com.fenvetra.eclipse.testing.problemdetectors.DuplicateTestIdProblemDetector;
import com.fenvetra.eclipse.testing.problemdetectors.EmptyTestIdsProblemDetector;
import com.fenvetra.eclipse.testing.problemdetectors.NoTestIdProblemDetector;
import com.fenvetra.eclipse.testing.quickfixes.MultipleEmptyTestIdQuickFixFactory;
import com.fenvetra.eclipse.testing.quickfixes.MultipleMissingTestIdQuickFixFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplatePersistenceData;
import org.eclipse.jface.text.templates.persistence.TemplateReaderWriter;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.jupiter.api.Test;

/**
 * The test ID detectors and Fix Test IDs on one test file: the detectors mark the test without a
 * TestID, the empty TestID and the repeated one; Fix Test IDs runs the quick fixes for all marked
 * empty and missing IDs (on the markers the builder makes of the detectors' problems), then gives
 * each repeated ID a fresh value from the testing plug-in's DefaultTestId template.
 */
class TestIdsTest {

	static final String TEXT = "Test[1 + 1, 2]\n"
			+ "Test[2 + 2, 4, TestID -> \"\"]\n"
			+ "Test[3 + 3, 6, TestID -> \"same\"]\n"
			+ "Test[4 + 4, 8, TestID -> \"same\"]\n";

	/**
	 * The handler answers every call; a null answer for a method with a primitive result throws,
	 * so handlers must give a value for each such method the code calls.
	 */
	static Object fake(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(TestIdsTest.class.getClassLoader(), new Class[] { type }, handler);
	}

	/** A test file of the given name whose markers are the given ones */
	static IFile file(final String name, final List markers) {
		return (IFile) fake(IFile.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("getName")) return name;
				// The text after the last dot, e.g. "Tests.mt" gives "mt"; a name without a dot
				// gives the whole name, since lastIndexOf is then -1.
				if (method.getName().equals("getFileExtension")) return name.substring(name.lastIndexOf('.') + 1);
				// The list is read at each call, so markers added after the file is made are still
				// found; the type and depth arguments are ignored.
				if (method.getName().equals("findMarkers")) return markers.toArray(new IMarker[markers.size()]);
				return null;
			}
		});
	}

	/** The marker the builder makes of a problem (ProblemDetectorMarkerUpdater) */
	static IMarker marker(IProblem problem) {
		final Map attributes = new HashMap();
		attributes.put("com.fenvetra.eclipse.MEET.warningIDs", problem.getProblemId());
		// A problem's range end is inclusive (describe uses r[1] + 1 for substring), while a
		// marker's CHAR_END is exclusive, hence the + 1 below.
		attributes.put(IMarker.CHAR_START, Integer.valueOf(problem.getSourceRange()[0]));
		attributes.put(IMarker.CHAR_END, Integer.valueOf(problem.getSourceRange()[1] + 1));
		return (IMarker) fake(IMarker.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Serves getAttribute(name) and getAttribute(name, default) from the map: a
				// missing attribute gives null with one argument and the default with two. Every
				// method called on this marker must take at least one argument, or args[0] fails.
				Object value = attributes.get(args[0]);
				return value != null || args.length == 1 ? value : args[1];
			}
		});
	}

	static List detect(IResource resource, MathematicaSourceModel model) {
		List problems = new ArrayList();
		// The detectors run in this order (missing, empty, repeated), which is the order the
		// expected list in the first test follows.
		problems.addAll(new NoTestIdProblemDetector().detect(resource, model, null, null));
		problems.addAll(new EmptyTestIdsProblemDetector().detect(resource, model, null, null));
		problems.addAll(new DuplicateTestIdProblemDetector().detect(resource, model, null, null));
		return problems;
	}

	/** "message @ text of the range, line n" for each problem */
	static List describe(List problems, String text) {
		List result = new ArrayList();
		for (Iterator iter = problems.iterator(); iter.hasNext();) {
			IProblem p = (IProblem) iter.next();
			int[] r = p.getSourceRange();
			result.add(p.getMessage() + " @ " + text.substring(r[0], r[1] + 1) + ", line " + p.getLineNumber());
		}
		return result;
	}

	@Test
	void detectorsMarkMissingEmptyAndRepeatedTestIdsOfTestFiles() {
		MathematicaSourceModel model = new MathematicaSourceModel(new SourceBuffer(new Document(TEXT)), true);
		assertEquals(Arrays.asList(new String[] {
				"A Test should have a TestID @ Test[1 + 1, 2], line 0",
				"Empty TestID @ TestID -> \"\", line 1",
				"Duplicated TestID @ TestID -> \"same\", line 3" }),
				describe(detect(file("Tests.mt", new ArrayList()), model), TEXT));
		// only test files (.mt, .mt0, .wlt) are checked
		assertEquals(0, detect(file("Tests.m", new ArrayList()), model).size());
	}

	@Test
	void fixTestIdsGivesEveryTestItsOwnId() throws Exception {
		final IPreferenceStore preferences = new PreferenceStore();
		// An int not set in a PreferenceStore reads as 0, so the limit is given explicitly.
		preferences.setValue(ExtraPreferencesPage.P_FILE_SIZE_LIMIT_FOR_PARSING, 1000000);
		final ContextTypeRegistry contextTypes = new ContextTypeRegistry();
		MathematicaContextType contextType = new MathematicaContextType();
		// The template store is built on this registry, and TemplateStore rejects templates whose
		// context type the registry lacks, so the type must be registered before add.
		contextType.setId("com.fenvetra.eclipse.MEET.templates.mathematica");
		contextTypes.addContextType(contextType);
		final TemplateStore templates = new TemplateStore(contextTypes, preferences, "templates");
		// The path is relative to the working directory, so the test must run from the testing
		// plug-in's folder. Only shipped[0] is added, so the ID template has to be first in that
		// file.
		InputStream in = new FileInputStream("templates/templates.xml");
		TemplatePersistenceData[] shipped = new TemplateReaderWriter().read(in, null);
		in.close();
		templates.add(shipped[0]);
		// the window has no active page: in plain JUnit the quick fixes that Fix Test IDs runs in the
		// source editor are run below by hand
		final IWorkbenchWindow window = (IWorkbenchWindow) fake(IWorkbenchWindow.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return null;
			}
		});
		final IWorkbench workbench = (IWorkbench) fake(IWorkbench.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("getActiveWorkbenchWindow") ? window : null;
			}
		});
		// The instance is created and not kept; the overrides matter only through what the
		// MEETPlugin constructor does with it.
		new MEETPlugin() {
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
			public ContextTypeRegistry getContextTypeRegistry() {
				return contextTypes;
			}
			public TemplateStore getTemplateStore() {
				return templates;
			}
			public IWorkbench getWorkbench() {
				return workbench;
			}
		};

		FixTestIDs fix = new FixTestIDs();
		// The fields are set directly, before the markers are made, so the detectors read the
		// source model of the same document the fixes edit.
		fix.fMathematicaDocument = new MathematicaDocument(TEXT);
		List markers = new ArrayList();
		IFile resource = file("Tests.mt", markers);
		fix.fFile = resource;
		// All markers are made from the unedited text, so their offsets fit it when the first
		// quick fix runs.
		for (Iterator iter = detect(resource, fix.fMathematicaDocument.getSourceModel()).iterator(); iter.hasNext();) {
			markers.add(marker((IProblem) iter.next()));
		}
		// the quick fixes, in the order Fix Test IDs runs them
		applyAll(new MultipleEmptyTestIdQuickFixFactory().createProposalsIfApplicable(null, 0, fix.fMathematicaDocument, resource), fix.fMathematicaDocument);
		applyAll(new MultipleMissingTestIdQuickFixFactory().createProposalsIfApplicable(null, 0, fix.fMathematicaDocument, resource), fix.fMathematicaDocument);
		// With empty and missing IDs filled in, run is left to replace the repeated ID; it gets a
		// null argument.
		fix.run(null);

		String text = fix.fMathematicaDocument.get();
		// An optional space on each side of -> lets IDs written with either spacing be counted.
		Matcher ids = Pattern.compile("TestID ?-> ?\"([^\"]*)\"").matcher(text);
		List found = new ArrayList();
		while (ids.find()) {
			found.add(ids.group(1));
		}
		// Four tests must give four IDs, and a set of the same size shows none repeats; the text
		// is passed as the failure message.
		assertEquals(4, found.size(), text);
		assertEquals(4, new HashSet(found).size(), text);
		// the one left as it was, and three from the template: file name, date and random part
		assertTrue(found.contains("same"), text);
		for (Iterator iter = found.iterator(); iter.hasNext();) {
			String id = (String) iter.next();
			// E.g. "Tests-12345678-A1B2C3" matches: the file name without extension, eight digits,
			// then three letter-digit pairs.
			assertTrue(id.equals("same") || id.matches("Tests-\\d{8}-([A-Z]\\d){3}"), id);
		}
		// The fixed text is parsed afresh and run through all three detectors, which must report
		// nothing.
		MathematicaSourceModel fixed = new MathematicaSourceModel(new SourceBuffer(new Document(text)), true);
		assertEquals(0, detect(resource, fixed).size(), text);
	}

	/**
	 * Proposals are applied in list order, each one to the text the earlier ones left.
	 */
	static void applyAll(List proposals, MathematicaDocument document) {
		for (Iterator iter = proposals.iterator(); iter.hasNext();) {
			((QuickFixCompletionProposal) iter.next()).apply(document);
		}
	}
}
