/*
 * Hooks a TestCoverageHandler onto a proxy test run, reports the run finished, then passes
 * ResultCollector a coverage string and records every marker whose attributes are set. One helper,
 * fake, serves as project, workspace, file and marker, answering by method name; its workspace
 * runs each runnable at once. Only lines from each test's first listed file are expected, so t3
 * (no locations) and t4 (a file that does not exist) give no markers.
 */
package com.fenvetra.eclipse.testing.results.munit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.testing.TestCoverageHandler;
import com.fenvetra.eclipse.testing.results.ITestRunListener;
import com.fenvetra.eclipse.testing.results.ResultProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.junit.jupiter.api.Test;

/**
 * A test run's coverage results as the kernel hands them to the workbench
 * (ResultCollector`setTestCoverageData with the results exported in package form) after the run
 * has finished: each test's result becomes a success or failure coverage marker on each line of
 * the first file it covered, in the run's project.
 */
class CoverageResultsTest {

	/**
	 * t2 covers two files but only Code.m, listed first, is expected to be marked; Gone.m is the
	 * one name the fake reports as not existing.
	 */
	static final String DATA = "{{\"TestID\" -> \"t1\", \"Result\" -> \"Success\", \"Locations\" -> {\"Code.m\" -> {2, 3}}},\n"
			+ " {\"TestID\" -> \"t2\", \"Result\" -> \"Failure\", \"Locations\" -> {\"Code.m\" -> {5}, \"Other.m\" -> {1}}},\n"
			+ " {\"TestID\" -> \"t3\", \"Result\" -> \"Success\", \"Locations\" -> {}},\n"
			+ " {\"TestID\" -> \"t4\", \"Result\" -> \"Failure\", \"Locations\" -> {\"Gone.m\" -> {7}}}}";

	/** "type line message testID" of each marker made */
	final List made = new ArrayList();

	/**
	 * The name is the file name ("T" for the project) and begins each recorded line; made is an
	 * instance field, so each test gets its own list.
	 */
	Object fake(Class type, final String name) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				switch (method.getName()) {
				case "getProject":
					return fake(IProject.class, "T");
				case "getWorkspace":
					return fake(IWorkspace.class, null);
				// The runnable runs at once on this thread with a null monitor, so markers are
				// recorded before setTestCoverageData returns.
				case "run":
					((IWorkspaceRunnable) args[0]).run(null);
					return null;
				case "findMarkers":
					return new IMarker[0];
				case "getFile":
					return fake(IFile.class, (String) args[0]);
				case "exists":
					// The workspace fake has a null name, so exists must only be asked of named
					// fakes or name.equals throws.
					return Boolean.valueOf(!name.equals("Gone.m"));
				case "createMarker":
					return fake(IMarker.class, name + " " + args[0]);
				case "setAttributes":
					Map attributes = (Map) args[0];
					made.add(name + " " + attributes.get(IMarker.LINE_NUMBER) + " " + attributes.get(IMarker.MESSAGE)
							+ " " + attributes.get("com.fenvetra.eclipse.MEET.testID"));
					return null;
				default:
					return null;
				}
			}
		});
	}

	@Test
	void coverageOfAFinishedRunMarksEachCoveredLine() {
		final IFile testFile = (IFile) fake(IFile.class, "Tests.mt");
		final List listeners = new ArrayList();
		ResultProvider run = (ResultProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ResultProvider.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("addTestRunListener")) listeners.add(args[0]);
						// Keeps the listener the handler adds so the test can report the run
						// finished. getTestDefinitionFile gives the Tests.mt proxy, whose
						// getProject gives project "T"; every other call gets null.
						return method.getName().equals("getTestDefinitionFile") ? testFile : null;
					}
				});
		// as the testing plug-in registers it for every run
		new TestCoverageHandler().testRunAdded(run);
		((ITestRunListener) listeners.get(0)).testRunFinished(run);

		ResultCollector.setTestCoverageData(DATA);

		assertEquals(Arrays.asList(new String[] {
				"Code.m com.fenvetra.eclipse.testing.TestCoverageSuccess 2 \"Success\":\"t1\" \"t1\"",
				"Code.m com.fenvetra.eclipse.testing.TestCoverageSuccess 3 \"Success\":\"t1\" \"t1\"",
				"Code.m com.fenvetra.eclipse.testing.TestCoverageFailure 5 \"Failure\":\"t2\" \"t2\"" }), made);
	}
}
