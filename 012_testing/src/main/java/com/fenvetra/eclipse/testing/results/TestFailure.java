/*
 * A TestProblem whose reason shows the expected and the actual output one after the other, and
 * whose getters expose both values.
 */
package com.fenvetra.eclipse.testing.results;

import org.eclipse.core.resources.IFile;

/**
 * Class to describe a failure that occurred when running a Mathematica test.
 *
 */
public class TestFailure extends TestProblem {

	public TestFailure(IFile testingDefinitionFile, String testId, String expected, String actual) {
		super(testingDefinitionFile, testId, expected, actual, "");
	}
	public TestFailure(IFile testingDefinitionFile, String testId, String expected, String actual, String failureMessage) {
		super(testingDefinitionFile, testId, expected, actual, failureMessage);
	}
		
	@Override
	public String getReason_() {
	 // For expected "2" and actual "3" the text is the expected heading, 2, a blank line, then the
	 // actual heading and 3.
	 return "Expected output: \n" + fExpected + "\n\n"
                         + "Actual output: \n" + fActual;
	}

	
	public String getExpected() {
		return fExpected;
	}
	
	public String getActual() {
		return fActual;
	}
}
