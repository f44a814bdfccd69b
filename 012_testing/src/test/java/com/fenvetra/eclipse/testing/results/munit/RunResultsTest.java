/*
 * Builds an MUnitTestRun without its constructor, then registers a view through ResultCollector so
 * the run gains a recording listener. It drives the collector through start, test count, file,
 * four results and finish. The checks cover the declared count, the run's two result lists and the
 * listener calls with their first arguments. The set helper writes private fields through the
 * class that declares them, redoing the bypassed constructor's setup.
 */
package com.fenvetra.eclipse.testing.results.munit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenvetra.eclipse.testing.results.BaseResultProvider;
import com.fenvetra.eclipse.testing.results.ITestRunAddListener;
import com.fenvetra.eclipse.testing.results.ITestRunListener;
import com.fenvetra.eclipse.testing.results.MessageFailure;
import com.fenvetra.eclipse.testing.results.ResultProvider;
import com.fenvetra.eclipse.testing.results.TestError;
import com.fenvetra.eclipse.testing.results.TestFailure;
import com.fenvetra.eclipse.testing.results.TestResult;
import com.fenvetra.eclipse.testing.results.TestResultList;
import com.fenvetra.eclipse.testing.results.TestRun;
import com.fenvetra.eclipse.testing.results.TestSuccess;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A single-file test run's output as the kernel reports it through ResultCollector: the run is
 * added (its listeners register), started, told the number of tests and the file it runs, then
 * gets one success, failure, error and message failure each and finishes. The run records them
 * and tells its listener each in turn.
 */
class RunResultsTest {

	/**
	 * JUnit makes a fresh temporary folder for the test; the reported test file is created in it.
	 */
	@TempDir
	File dir;

	static void set(Class type, Object obj, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on that exact class, not inherited ones,
		// which is why listeners_ is set through BaseResultProvider.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	/** made without its constructor, which looks up the workspace, and set up as it would */
	static MUnitTestRun run(IFile file) throws Exception {
		// Unsafe.allocateInstance makes an object without running any constructor, so every field
		// starts null or zero until set below; it is reached by reflection, so the JDK must still
		// give access to sun.misc.Unsafe.
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object u = unsafe.get(null);
		MUnitTestRun run = (MUnitTestRun) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, MUnitTestRun.class);
		set(BaseResultProvider.class, run, "listeners_", new ArrayList());
		set(MUnitTestRun.class, run, "project_", "T");
		set(MUnitTestRun.class, run, "filename_", "Tests.mt");
		// A new TestRun whose definition file is then set to the proxy file, which the failures
		// are later checked to carry.
		run.currentTestRun = new TestRun("T", "Tests.mt");
		set(TestRun.class, run.currentTestRun, "testDefinitionFile_", file);
		return run;
	}

	@Test
	void aRunsOutputIsRecordedAndToldToItsListener() throws Exception {
		final IFile file = (IFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IFile.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("exists") ? Boolean.FALSE : null;
					}
				});
		final List told = new ArrayList();
		final ITestRunListener listener = (ITestRunListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ITestRunListener.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// A null args array marks a no-argument call: testCaseError is expected
						// with no argument, the others with their first one.
						told.add(method.getName() + (args == null ? "" : " " + args[0]));
						return null;
					}
				});
		// Registered before addTestRun, so the run is handed to this view and gets the recording
		// listener.
		ITestRunAddListener view = new ITestRunAddListener() {
			public void testRunAdded(ResultProvider testRun) {
				testRun.addTestRunListener(listener);
			}
		};
		MUnitTestRun run = run(file);
		File ran = new File(dir, "Tests.mt");
		ran.createNewFile();

		ResultCollector.addTestRunListeners(view);
		ResultCollector collector;
		try {
			// The view is removed in finally so ResultCollector's static listener list is left as
			// it was, even if adding fails.
			collector = ResultCollector.addTestRun(run);
		} finally {
			ResultCollector.removeTestRunListeners(view);
		}
		collector.testRunStarted();
		collector.numberOfTestExpressions("1", 4);
		collector.testFileSet(ran.getPath());
		collector.testCaseSuccess("1", new TestSuccess(null, "t1"));
		collector.testCaseFailure("1", new TestFailure(null, "t2", "4", "5"));
		collector.testCaseError("1", new TestError(null, "t3", "", ""));
		collector.testCaseMessageFailure("1", new MessageFailure(null, "t4", "{}", "{Power::infy}"));
		collector.testRunFinished("1");

		// The count comes from numberOfTestExpressions, 4 here.
		assertEquals(4, run.getNumberOfDeclaredTests());
		// The first list holds the successes. The second holds the failure, the error and the
		// message failure together, in the order they were reported.
		Object[] lists = run.getElements();
		assertEquals("[t1]", Arrays.asList(((TestResultList) lists[0]).getResultArray()).toString());
		TestResult[] failed = ((TestResultList) lists[1]).getResultArray();
		assertEquals("[t2, t3, t4]", Arrays.asList(failed).toString());
		assertEquals("4", ((TestFailure) failed[0]).getExpected());
		assertEquals("5", ((TestFailure) failed[0]).getActual());
		// The same file instance set into the run's TestRun is expected on each result.
		assertSame(file, failed[0].getTestingDefinitionFile());
		assertEquals(Arrays.asList(new String[] { "testRunStarted " + run, "testCaseSuccess t1", "testCaseFailure t2",
				"testCaseError", "testCaseMessageFailure t4", "testRunFinished " + run }), told);
	}
}
