/*
 * Collects the results of running one test definition file in a project; each added result is
 * linked back to this run, and getElements exposes the passed and failed groups as
 * TestResultLists. The definition file is looked up in the workspace only when first needed. The
 * declared test count is worked out once, by counting TestId rules in that file's source model. A
 * fatal error hides all results and changes the run's name.
 */
package com.fenvetra.eclipse.testing.results;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;

public class TestRun {
	String fFilename;
	String fProject;
	List succeededTestCases_;
	List failedTestCases_;
	IFile testDefinitionFile_;
	boolean testNumberInitialized_;
	private int fTestCount;
	private boolean fFatalError;
	
	
	public TestRun(String project, String filename) {
		succeededTestCases_ = new ArrayList();
		failedTestCases_ = new ArrayList();
		testDefinitionFile_ = null;
		testNumberInitialized_ = false;
		// Default count returned until the file can be parsed or setNumberOfDeclaredTests is
		// called.
		fTestCount = 10;
		fFatalError = false;
		
		fFilename = filename;
		fProject = project;
	}

	public void addTestSuccess(TestResult result) {
		// Linking the run first lets the result find its definition file and be matched against
		// this run's name.
		result.setTestRun(this);
		succeededTestCases_.add(result);
	}
	
	public void addTestFailure(TestResult result) {
		result.setTestRun(this);
		failedTestCases_.add(result);
	}
	
	public void addTestFatal(String message) {
		// The message is not stored; only the flag changes what getElements, getName and
		// hasFailure return.
		fFatalError = true;
	}

	public List getFailedTests() {
		return failedTestCases_;
	}
	
	public List getPassedTests() {
		return succeededTestCases_;
	}
	
	public Object[] getElements() {
		// After a fatal error there are no groups to show.
		if (fFatalError) {
			return new Object[0];
		}
		
		// The passed group comes first and the failed group second; each takes a fresh copy of its
		// list.
		return new Object[] {new TestResultList(this, false, succeededTestCases_),
			new TestResultList(this, true, failedTestCases_)};
	}
	
	public IFile getTestDefinitionFile() {
		if (testDefinitionFile_ == null) {
			// Cached after the first lookup; the file path is taken relative to the named project
			// in the workspace root.
			testDefinitionFile_ = ResourcesPlugin.getWorkspace().getRoot().getProject(fProject).getFile(fFilename);
		}
		return testDefinitionFile_;
	}
	
	public int getNumberOfDeclaredTests() {
		if (!testNumberInitialized_) {
			// Count the TestId rules declared in the test definition file
			IFile testDefinitionFile = getTestDefinitionFile();
			if (testDefinitionFile != null && testDefinitionFile.exists()) {
					// The flag is set before parsing, so if no project model is found the default
					// count stays and the lookup is not tried again.
					testNumberInitialized_ = true;
					MathematicaProjectModel proj = MathematicaProjectModelManager.getProjectForIProject(testDefinitionFile.getProject());				
					if (proj != null) {
						MathematicaSourceModel model = proj.createSourceModelForResource(testDefinitionFile, false);
						List allExpressionsWithHead = model.getAllExpressionsWithHead("Rule");
						int count = 0;					
						for (Iterator iter = allExpressionsWithHead.iterator(); iter.hasNext();) {
							Expression currRule = (Expression) iter.next();
							// For example, TestId -> "t1" has TestId as part 1, so it counts; the
							// name is compared without regard to case.
							if (currRule.part(1).toString().equalsIgnoreCase("TestId")) {							
								count++;
							}
						}	
						fTestCount = count;
					}				
			}
		}
		return fTestCount;
	}
	
	public void setNumberOfDeclaredTests(int count) {
		fTestCount = count;
	}

	/**
	 * @return the fFilename
	 */
	public String getName() {
		// TestSearcher matching compares against this name, so after a fatal error the run matches
		// only the file "Fatal Error".
		if (fFatalError) {
			return "Fatal Error";
		}
		
		return fFilename;
	}
	
	public int completed() {
		return (succeededTestCases_.size() + failedTestCases_.size());
	}
	
	public boolean hasFailure() {
		if (fFatalError) {
			return true;
		}
		
		if (failedTestCases_.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		// Equality and hash depend only on the file name, so runs of the same file in different
		// projects are treated as equal.
		if (fFilename != null) {
			return fFilename.hashCode();
		} else {
			return super.hashCode();
		}
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof TestRun) {
			TestRun otherRun = (TestRun)obj;
			if (fFilename != null) {
				return fFilename.equals(otherRun.fFilename);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	
}
