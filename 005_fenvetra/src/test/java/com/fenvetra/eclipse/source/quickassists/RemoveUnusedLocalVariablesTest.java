package com.fenvetra.eclipse.source.quickassists;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;
import com.fenvetra.eclipse.source.actions.CommentTest.Doc;
import com.fenvetra.eclipse.source.problemdetectors.UnusedLocalVariableProblemDetector;
import com.fenvetra.eclipse.source.quickassists.unusedlocals.RemoveUnusedLocalVariablesFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.junit.jupiter.api.Test;

/**
 * "Remove all unused local variables in file": the unused-locals detector's problems become
 * semantic warning markers (as the marker updater makes them), and the quick assist deletes each
 * marked variable with its initial value and the comma that separated it.
 */
class RemoveUnusedLocalVariablesTest {

	/**
	 * A proxy of the one interface; every call, Object methods too, goes to the handler.
	 */
	static Object fake(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(RemoveUnusedLocalVariablesTest.class.getClassLoader(), new Class[] { type }, handler);
	}

	/** a file with a semantic warning marker for each problem, with the marker updater's attributes */
	static IResource fileWithMarkers(List problems) {
		final List markers = new ArrayList();
		for (Iterator iter = problems.iterator(); iter.hasNext();) {
			final IProblem problem = (IProblem) iter.next();
			markers.add(fake(IMarker.class, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					// Only attribute lookups are answered; the attribute name is the first
					// argument.
					String name = (String) args[0];
					if (IMarker.CHAR_START.equals(name)) {
						return Integer.valueOf(problem.getSourceRange()[0]);
					}
					if (IMarker.CHAR_END.equals(name)) {
						// Problem ranges include their last character, marker ends do not: a range
						// {17, 17} gives CHAR_START 17 and CHAR_END 18.
						return Integer.valueOf(problem.getSourceRange()[1] + 1);
					}
					// Every other attribute is absent.
					return IProblem.MEET_WARNING_ID.equals(name) ? problem.getProblemId() : null;
				}
			}));
		}
		return (IResource) fake(IResource.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Only the semantic warning marker type yields markers; any other call answers
				// null.
				if ("findMarkers".equals(method.getName()) && "com.fenvetra.eclipse.MEET.SemanticWarningMarker".equals(args[0])) {
					return markers.toArray(new IMarker[markers.size()]);
				}
				return null;
			}
		});
	}

	@Test
	void unusedLocalsAreRemovedWithTheirValuesAndCommas() {
		Doc doc = new Doc("f[x_] := Module[{a, b = 2, c}, a = x; a]\ng[] := Module[{u, v, w}, v]\n");
		List problems = new UnusedLocalVariableProblemDetector().detect(null, doc.getSourceModel(), null, new ProblemDetectorEvent(-1, -1, true, true));
		// b and c in f, u and w in g; a and v are used.
		assertEquals(4, problems.size());
		List proposals = new RemoveUnusedLocalVariablesFactory().createProposalsIfApplicable(null, 0, doc, fileWithMarkers(problems));
		assertEquals(1, proposals.size());
		ICompletionProposal proposal = (ICompletionProposal) proposals.get(0);
		assertEquals("Remove all unused local variables in file", proposal.getDisplayString());
		proposal.apply(doc);
		// a variable in the middle takes the space before it, the first one leaves the space after its comma
		assertEquals("f[x_] := Module[{a}, a = x; a]\ng[] := Module[{ v}, v]\n", doc.get());
	}

	@Test
	void aListValueIsRemovedWithItsVariable() {
		// The comma inside {1, 2} belongs to the value, not to the list of locals, and must go
		// with it.
		Doc doc = new Doc("f[x_] := Module[{a, b = {1, 2}}, a = x; a]\n");
		List problems = new UnusedLocalVariableProblemDetector().detect(null, doc.getSourceModel(), null, new ProblemDetectorEvent(-1, -1, true, true));
		List proposals = new RemoveUnusedLocalVariablesFactory().createProposalsIfApplicable(null, 0, doc, fileWithMarkers(problems));
		((ICompletionProposal) proposals.get(0)).apply(doc);
		assertEquals("f[x_] := Module[{a}, a = x; a]\n", doc.get());
	}
}
