/*
 * Routes events from a test process to one MUnitTestRun and keeps a process-wide list of listeners
 * that are told when a run is added. Each instance wraps one run, and every instance method
 * forwards to the matching fire method or setter on it; the testRunId arguments are ignored.
 * addTestRun is the entry point: it builds the collector, then notifies the static listeners with
 * the provider. Coverage data is kept in a static field shared by all collectors.
 */
package com.fenvetra.eclipse.testing.results.munit;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.testing.TestCoverageHandler;
import com.fenvetra.eclipse.testing.results.ITestRunAddListener;
import com.fenvetra.eclipse.testing.results.ResultProvider;
import com.fenvetra.eclipse.testing.results.TestResult;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Status;

public class ResultCollector {
	/**
	 * Static and shared by every collector; clearTestRunListeners swaps in a new list rather than
	 * emptying this one.
	 */
	private static List listeners_ = new ArrayList();
	MUnitTestRun run_;

	public ResultCollector(ResultProvider prov) {
		// Only MUnitTestRun providers work here; any other ResultProvider fails this cast with a
		// ClassCastException.
		run_ = (MUnitTestRun) prov;	
	}
	
	public void testRunStarted() {
		run_.fireTestStartEvent();
	}

	public void numberOfTestExpressions(String testRunId, int count)  {
		run_.setNumberOfTestExpression(count);
	}

	public void testCaseSuccess(String testRunId, TestResult result) {
		run_.fireTestCaseSuccess(result);
	}

	public void testCaseFailure(String testRunId, TestResult result) {
		run_.fireTestCaseFailure(result);
	}

	public void testCaseError(String testRunId, TestResult result) {
		run_.fireTestCaseError(result);
	}
	
	public void testCaseMessageFailure(String testRunId, TestResult result)
	{
		run_.fireTestCaseMessageFailure(result);
	}

	public void testRunFinished(String testRunId) {
		run_.fireTestFinishedEvent();
	}

	public void testSuiteStarted() {
		run_.fireTestSuiteStartEvent();
	}

	public void testSuiteFinished() {
		run_.fireTestSuiteFinishedEvent();
	}
	
	public void testRunFatal(String message) {
		run_.fireTestFatal(message);
	}
	
	public void testFileSet( String file )
	{
		run_.changeTestFile(file);
	}

	static String latestTestCoverageData = null;
	/**
	 * Keeps the latest value for getTestCoverageData and hands it to TestCoverageHandler; each
	 * call overwrites the previous data.
	 */
	public static void setTestCoverageData(String val ) {
		latestTestCoverageData = val;
		TestCoverageHandler.setData(val);
	}
	
	public static String getTestCoverageData() {
		return latestTestCoverageData;
	}

	public static ResultCollector addTestRun(ResultProvider prov) {
		ResultCollector resultCollector = new ResultCollector(prov);
		fireTestRunStartedEvent(prov);
		return resultCollector;
	}

	public static void clearTestRunListeners() {
		listeners_ = new ArrayList();
	}

	public static void addTestRunListeners(ITestRunAddListener listener) {
		listeners_.add(listener);	
	}

	public static void removeTestRunListeners(ITestRunAddListener listener) {
		listeners_.remove(listener);	
	}
	
	/**
	 * A listener that throws is logged and the remaining listeners are still told.
	 */
	private static void fireTestRunStartedEvent(ResultProvider prov) {

		for (int i = 0; i < listeners_.size(); i++) {
			ITestRunAddListener listener = (ITestRunAddListener) listeners_.get(i);
			try {	
				listener.testRunAdded(prov);
			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.getMessage(), ex);
			}
		}
	}

			
}
