/*
 * A TestProblem whose reason is a fixed message saying the test could not be run, whatever
 * expected and actual values it was given.
 */
package com.fenvetra.eclipse.testing.results;

import org.eclipse.core.resources.IFile;

/**
 * Class to describe an error that occurred when running a Mathematica test.
 *
 */
public class TestError extends TestProblem {

	String fErrorTest;
	
	
	public TestError(IFile testingDefinitionFile, String testId, String expected, String actual) {
		// Delegates to the full constructor with an empty failure message.
		this(testingDefinitionFile, testId, expected, actual, "");
	}
	public TestError(IFile testingDefinitionFile, String testId, String expected, String actual, String failureMessage) {
		super(testingDefinitionFile, testId, expected, actual, failureMessage);
	}
	
	@Override
	public String getReason_() {
		var errorMessage = "\nThere was an error while running this test." +
				"\nThe test might not be a form understood by the testing package.";
		return errorMessage;
	}
}
