package com.fenvetra.eclipse.testing.results;

import org.eclipse.core.resources.IFile;

/**
 * Class to describe a success when running a Mathematica test.
 *
 */
public class TestSuccess extends TestResult {

	/**
	 * A passed test; only its ID is kept.
	 */
	public TestSuccess(IFile testingDefinitionFile, String testId) {
		super(testingDefinitionFile, testId);
	}

}
