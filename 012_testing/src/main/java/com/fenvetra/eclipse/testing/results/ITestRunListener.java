/*
 * Callbacks a listener implements to follow a run: the start and finish of runs and suites, the
 * declared test count, each case outcome, and a fatal error message.
 */
package com.fenvetra.eclipse.testing.results;

public interface ITestRunListener {
	public void testRunStarted(final ResultProvider uiTestRun);
	public void testRunNumberOfTests(int numberOfTests);
	public void testCaseSuccess(final TestResult uiTestResult);
	public void testCaseFailure(final TestResult uiTestResult);
	/**
	 * Unlike the other case callbacks, this one carries no TestResult.
	 */
	public void testCaseError();
	public void testCaseMessageFailure(final TestResult uiTestResult);
	public void testRunFinished(final ResultProvider uiTestRun);
	public void testFatal(final String errorMessage);
	public void testSuiteStarted(final ResultProvider uiTestRun);
	public void testSuiteFinished(final ResultProvider uiTestRun);
}
