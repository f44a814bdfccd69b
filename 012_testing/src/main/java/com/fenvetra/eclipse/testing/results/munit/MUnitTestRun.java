/*
 * Collects the results of one test file, or of a suite of files, and forwards each test event to
 * the listeners held in listeners_. ResultCollector calls the fire methods as the test process
 * reports events. Each fire method records the result in currentTestRun where it applies, then
 * notifies every listener, logging and skipping any listener that throws. In suite mode
 * currentTestRun is null until startTestSuiteRun creates a run for a file and adds it to
 * testSuiteRun, so that call must come before any result event for that file. changeTestFile sets
 * an override that is stamped onto each later result before it is stored.
 */
package com.fenvetra.eclipse.testing.results.munit;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.properties.MResourcesSearcher;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.testing.results.BaseResultProvider;
import com.fenvetra.eclipse.testing.results.ITestRunListener;
import com.fenvetra.eclipse.testing.results.ResultProvider;
import com.fenvetra.eclipse.testing.results.TestResult;
import com.fenvetra.eclipse.testing.results.TestRun;
import com.fenvetra.eclipse.testing.results.TestSuiteRun;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;

public class MUnitTestRun extends BaseResultProvider implements ResultProvider {

	private String filename_;

	private String project_;

	/**
	 * Receives every recorded result. In single-file mode the constructor creates it; in suite
	 * mode each startTestSuiteRun call replaces it, so it refers to the latest file of the suite.
	 */
	TestRun currentTestRun;

	/**
	 * Non-null only when the run is built with the tests array; isTestSuite, getElements, getTotal
	 * and getTestSuiteLength switch on this.
	 */
	TestSuiteRun testSuiteRun = null;

	/**
	 * Overrides the name of the test definition file. If null, test definition
	 * file as described in currentTestRun is used, otherwise this is used.
	 */
	IFile currentTestDefinitionOverride;
	/**
	 * Maps a path string to a workspace file for changeTestFile; it is looked up once, for the
	 * named project, when the run is built.
	 */
	MResourcesSearcher fMResourcesSearcher;

	/**
	 * Single-file mode: the run is created at once, so result events can arrive without a
	 * startTestSuiteRun call. The name argument is not stored.
	 */
	public MUnitTestRun(String name, String project, String filename) {
		filename_ = filename;
		project_ = project;
		currentTestRun = new TestRun(project_, filename_);

		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(project_);
		fMResourcesSearcher = MathematicaResourcesManager.getManager().getMResourcesSearcher(proj,
				false);		
	}

	/**
	 * Suite mode: currentTestRun stays null here, so startTestSuiteRun must be called before the
	 * first result event.
	 */
	public MUnitTestRun(String name, String project, String filename, String[] tests) {
		filename_ = filename;
		project_ = project;
		testSuiteRun = new TestSuiteRun(filename, tests);
		
		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(project_);
		fMResourcesSearcher = MathematicaResourcesManager.getManager().getMResourcesSearcher(proj,
				false);
	}

	/**
	 * Resolves name against the folder of the suite file. For example, with suite file
	 * tests/All.mt and name Calc.mt, the new run gets the project-relative path tests/Calc.mt in
	 * the platform's separator form. Requires suite mode, since testSuiteRun is null otherwise.
	 */
	public void startTestSuiteRun(String name) {
		IResource res = ResourcesPlugin.getWorkspace().getRoot().getProject(project_).getFile(filename_);
		res = res.getParent();
		IPath path = res.getProjectRelativePath();
		path = path.append(name);

		currentTestRun = new TestRun(project_, path.toOSString());
		testSuiteRun.addTestRun(currentTestRun);
	}

	protected void fireTestStartEvent() {
		for (int i = 0; i < listeners_.size(); i++) {
			ITestRunListener listener = (ITestRunListener) listeners_.get(i);
			try {
				listener.testRunStarted(this);
			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.getMessage(), ex);
			}
		}
	}

	protected void fireTestCaseSuccess(TestResult result) {
		// The override is applied before storing, so the stored result and the one sent to
		// listeners are the same object with the same definition file.
		TestResult updatedTestResult = updateTestFile(result);
		currentTestRun.addTestSuccess(updatedTestResult);

		for (int i = 0; i < listeners_.size(); i++) {
			ITestRunListener listener = (ITestRunListener) listeners_.get(i);
			try {
				listener.testCaseSuccess(updatedTestResult);
			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Mutates the given result in place and returns it; a null result or no override leaves it
	 * untouched.
	 */
	private TestResult updateTestFile(TestResult result) {
		if(currentTestDefinitionOverride != null && result != null) {
			result.setTestingDefinitionFile(currentTestDefinitionOverride);
		}
		return result;
	}

	protected void fireTestCaseFailure(TestResult result) {
		TestResult updatedTestResult = updateTestFile(result);
		currentTestRun.addTestFailure(updatedTestResult);

		for (int i = 0; i < listeners_.size(); i++) {
			ITestRunListener listener = (ITestRunListener) listeners_.get(i);
			try {
				listener.testCaseFailure(updatedTestResult);
			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.getMessage(), ex);
			}
		}
	}

	protected void fireTestCaseMessageFailure(TestResult result) {
		TestResult updatedTestResult = updateTestFile(result);
		currentTestRun.addTestFailure(updatedTestResult);

		for (int i = 0; i < listeners_.size(); i++) {
			ITestRunListener listener = (ITestRunListener) listeners_.get(i);
			try {
				listener.testCaseMessageFailure(updatedTestResult);
			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.getMessage(), ex);
			}
		}		
	}
	
	/**
	 * Stored as a failure like the other failing cases, but listeners get no result object with
	 * the error event.
	 */
	public void fireTestCaseError(TestResult result) {
		TestResult updatedTestResult = updateTestFile(result);
		currentTestRun.addTestFailure(updatedTestResult);

		for (int i = 0; i < listeners_.size(); i++) {
			ITestRunListener listener = (ITestRunListener) listeners_.get(i);
			try {
				listener.testCaseError();
			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.getMessage(), ex);
			}
		}
	}
	
	public void fireTestFinishedEvent() {
		for(int i = 0; i < listeners_.size(); i++) {
			ITestRunListener listener = (ITestRunListener) listeners_.get(i);
			try {
				listener.testRunFinished(this);
			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.getMessage(), ex);
			}
		}
	}
	
	protected void fireTestSuiteStartEvent() {
		for (int i = 0; i < listeners_.size(); i++) {
			ITestRunListener listener = (ITestRunListener) listeners_.get(i);
			try {
				listener.testSuiteStarted(this);
			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.getMessage(), ex);
			}
		}
	}


	protected void fireTestSuiteFinishedEvent() {
		for(int i = 0; i < listeners_.size(); i++) {
			ITestRunListener listener = (ITestRunListener) listeners_.get(i);
			try {
				listener.testSuiteFinished(this);
			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.getMessage(), ex);
			}
		}		
	}
	
	protected void fireTestFatal(String message) {
		currentTestRun.addTestFatal(message);
		
		for (int i = 0; i < listeners_.size(); i++) {
			ITestRunListener listener = (ITestRunListener) listeners_.get(i);
			try {
				listener.testFatal(message);
			} catch (Exception ex) {
				MEETPlugin.log(Status.ERROR, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * A suite returns the suite's elements, and a single file returns those of its one run.
	 */
	public Object[] getElements() {
		if (testSuiteRun != null) {
			return testSuiteRun.getElements();
		}
		return currentTestRun.getElements();
	}

	/**
	 * In suite mode this and the two methods below refer to the most recently started file, not
	 * the whole suite.
	 */
	public IFile getTestDefinitionFile() {
		return currentTestRun.getTestDefinitionFile();
	}

	public int getNumberOfDeclaredTests() {
		return currentTestRun.getNumberOfDeclaredTests();
	}

	public void setNumberOfTestExpression(int count) {
		currentTestRun.setNumberOfDeclaredTests(count);
	}

	/**
	 * Zero in single-file mode.
	 */
	public int getTestSuiteLength() {
		if (testSuiteRun == null) {
			return 0;
		}
		return testSuiteRun.size();
	}

	public String getTestSuiteName() {
		return filename_;
	}

	public boolean isTestSuite() {
		if (testSuiteRun != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only TestRun elements are counted; a single-file run counts its current run, and any other
	 * element kinds returned by getElements for a suite are skipped.
	 */
	int getTotal(boolean passed) {
		Object elems[] = testSuiteRun != null ? getElements() : new Object[] { currentTestRun };
		int res = 0;
		for (int i = 0; i < elems.length; i++) {
			if (elems[i] instanceof TestRun) {
				TestRun run = (TestRun) elems[i];
				if (passed) {
					res += run.getPassedTests().size();
				} else {
					res += run.getFailedTests().size();
				}
			}
		}
		return res;
	}

	public int getTotalPassed() {
		return getTotal(true);
	}

	public int getTotalFailed() {
		return getTotal(false);
	}
	/**
	 * Can be used to redirect the result to a certain test definition file.
	 * @param file path to the definition file within a workspace.
	 */
	public void changeTestFile(String file) {
		// A null path clears any override, so later results keep the definition file of their own
		// run.
		if(file == null) {
			this.currentTestDefinitionOverride = null;
			return;
		}
		
		// A path naming an existing file on the local file system also clears the override; only a
		// path that does not exist there is mapped through the searcher to a workspace file.
		File testFile = new File(file);
		if(testFile.exists()) {
			// use default
			this.currentTestDefinitionOverride = null;
			return;
		} 
		this.currentTestDefinitionOverride = fMResourcesSearcher.toWorkspaceFile(file);
	}
}
