/*
 * A TestProblem whose reason text sets an expected message list against an actual one; the
 * four-argument constructor passes an empty failure message.
 */
package com.fenvetra.eclipse.testing.results;

import org.eclipse.core.resources.IFile;

public class MessageFailure extends TestProblem {

	public MessageFailure(IFile testingDefinitionFile, String testId, String expected, String actual) {
		this(testingDefinitionFile, testId, expected, actual, "");
	}
	public MessageFailure(IFile testingDefinitionFile, String testId, String expected, String actual, String failureMessage) {
		super(testingDefinitionFile, testId, expected, actual, failureMessage);
		fExpected = expected;
		fActual = actual;
	}

	@Override
	public String getReason_() {
		 	// For expected "a" and actual "b" this gives the expected heading and a, a blank line,
		 	// then the actual heading and b.
		 	return "Expected message list: \n" + fExpected + "\n\n"
	                         + "Actual message list: \n" + fActual;
	}

}
