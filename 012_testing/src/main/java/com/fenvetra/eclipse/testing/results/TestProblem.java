/*
 * Base for results that did not pass: it stores expected and actual text and a failure message,
 * and leaves getReason_ for each subclass to format.
 */
package com.fenvetra.eclipse.testing.results;

import org.eclipse.core.resources.IFile;

public abstract class TestProblem extends TestResult {

	/**
	 * Package-private so that subclasses in this package can read them when building the reason
	 * text.
	 */
	String fExpected;
	String fActual;
	
	private String fFailureMessage;
	
	public TestProblem(IFile testingDefinitionFile, String testId, String expected, String actual) {
		this(testingDefinitionFile, testId, expected, actual, "");
	}
	public TestProblem(IFile testingDefinitionFile, String testId, String expected, String actual, String message) {
		super(testingDefinitionFile, testId);
		
		fExpected = expected;
		fActual = actual;
		fFailureMessage = message;
	}
	
	public abstract String getReason_();
	
	public String getTestFailureMessage() {
		return fFailureMessage;
	}
}
