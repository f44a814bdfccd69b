/*
 * Groups the runs of a named suite: size reports how many file names were given to the
 * constructor, while getElements returns the TestRuns added so far.
 */
package com.fenvetra.eclipse.testing.results;

import java.util.ArrayList;
import java.util.List;

public class TestSuiteRun {

	String fSuiteName;
	int fTestFileNumber;
	String[] fTestFiles;
	List fTestContents;
	
	public TestSuiteRun(String suiteName, String[] testFiles) {
		fSuiteName = suiteName;
		fTestFiles = testFiles;
		fTestFileNumber = testFiles.length;
		fTestContents = new ArrayList();
	}
	
	public void addTestRun(TestRun run) {
		fTestContents.add(run);
	}

	public int size() {
		return fTestFiles.length;
	}
	
	public Object[] getElements() {
		return fTestContents.toArray();				
	}
	
}
