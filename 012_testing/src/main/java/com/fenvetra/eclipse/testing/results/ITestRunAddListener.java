/*
 * Declares one callback, testRunAdded, which receives a ResultProvider.
 */
package com.fenvetra.eclipse.testing.results;

public interface ITestRunAddListener {
	public void testRunAdded(ResultProvider testRun);
}
