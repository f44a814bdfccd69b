/*
 * Describes a test run or suite to listeners: its definition file, declared test count, elements,
 * suite name and length, and pass and fail totals.
 */
package com.fenvetra.eclipse.testing.results;

import org.eclipse.core.resources.IFile;

public interface ResultProvider {

	public void addTestRunListener(ITestRunListener testingView);

	public IFile getTestDefinitionFile();
	public int getNumberOfDeclaredTests();
	public Object[] getElements();
	public int getTestSuiteLength();
	
	public boolean isTestSuite();
	public String getTestSuiteName();
	public int getTotalPassed();
	public int getTotalFailed();
	
}
