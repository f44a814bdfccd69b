/*
 * Holds a file name and an optional test id; TestResult.equals accepts it to find the results that
 * match.
 */
package com.fenvetra.eclipse.testing.results;

public class TestSearcher {

	String fFile;
	String fTestID;
	
	public TestSearcher(String file, String testID) {
		fFile = file;
		fTestID = testID;
	}

	/**
	 * @return the fFile
	 */
	public String getFile() {
		return fFile;
	}

	/**
	 * @return the fTestID
	 */
	public String getTestID() {
		return fTestID;
	}
}
