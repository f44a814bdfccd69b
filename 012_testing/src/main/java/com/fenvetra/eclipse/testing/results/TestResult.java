/*
 * One test outcome, identified by its test id; equality and hashing rest on that id. TestRun links
 * each result to itself through setTestRun when it is added. The definition file comes from that
 * run unless an override has been set.
 */
package com.fenvetra.eclipse.testing.results;

import org.eclipse.core.resources.IFile;

public class TestResult {
	
    private String testId_;
    private TestRun fTestRun;
    private IFile fTestDefinitionFileOverride;

    /**
     * Only the id is kept; the file is resolved later through the override or the owning run.
     */
    public TestResult(IFile testingDefinitionFile, String testId) {
        testId_ = testId;
    }	

	public String toString() {
        return testId_;
    }

    public String getTestId() {
    	return testId_;
    }
    
    public IFile getTestingDefinitionFile() {
    	// Without an override, setTestRun must already have been called, otherwise fTestRun is
    	// null here.
    	if (fTestDefinitionFileOverride == null) {
    		return fTestRun.getTestDefinitionFile();
    	}
    	return fTestDefinitionFileOverride;
    }
    
    public void setTestingDefinitionFile(IFile fileName) {
    	fTestDefinitionFileOverride = fileName;
    }
    
    public void setTestRun(TestRun testRun) {
    	fTestRun = testRun;
    }
    
    public int hashCode() {
    	if (testId_ != null) {
    		return testId_.hashCode();
    	} else {
    		return super.hashCode();
    	}
    }
    
    public boolean equals(Object o) {
    	// A TestSearcher matches when its file equals the run's current name and, if it has a test
    	// id, the ids are equal too; a null id matches every test of that file.
    	if (o instanceof TestSearcher) {
    		// See if it *contains* this test definition
    		String testID = ((TestSearcher)o).getTestID();
    		String file = ((TestSearcher)o).getFile();
    		if (testID != null) {
    			if (!(testID.equals(testId_))) {
    				return false;
    			}
    		}
    		return file.equals(fTestRun.getName());
    		
    	} else if (o instanceof TestResult) {
    		TestResult otherResult = (TestResult)o;
    		// Throws if the other result has a null id.
    		return otherResult.testId_.equals(this.testId_);
    	} else {
    		return false;
    	}
    }
    
}
