/*
 * Groups one run's passed or failed results under a label. The given list is copied into an array
 * when the object is built.
 */
package com.fenvetra.eclipse.testing.results;

import java.util.List;

public class TestResultList {

	String fLabel;
	TestResult[] fTestResults;
	boolean fFailure;
	TestRun fTestRun;
	
	public TestResultList(TestRun testRun, boolean failure, List results) {
		fTestRun = testRun;
		fFailure = failure;
		if (fFailure) {
			fLabel = "Failed Tests";
		} else {
			fLabel = "Passed Tests";
		}
		
		// Results added to the run after this point do not appear here.
		fTestResults = (TestResult[]) results.toArray(new TestResult[results.size()]);
	}

	public boolean isFailure() {
		return fFailure;
	}
	
	public String getLabel() {
		return fLabel;
	}
	
	public TestResult[] getResultArray() {
		return fTestResults;
	}
	
	public int size() {
		return fTestResults.length;
	}

	/**
	 * @return the fTestRun
	 */
	public TestRun getTestRun() {
		return fTestRun;
	}

	public int hashCode() {
		// Adds 1 for the failed group and 2 for the passed group, so the two groups of one run
		// hash differently.
		return (fTestRun.hashCode() + (fFailure ? 1 : 2));
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof TestResultList) {
			TestResultList otherList = (TestResultList)obj;
			// Two groups are equal when they have the same failure flag and equal runs, that is,
			// runs with the same file name.
			return fFailure == otherList.fFailure && fTestRun.equals(otherList.fTestRun);
		} else {
			return false;
		}
	}
	
	
}
