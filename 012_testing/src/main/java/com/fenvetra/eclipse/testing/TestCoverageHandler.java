/*
 * Turns test coverage data, received as Wolfram Language expression text, into workspace markers.
 * A listener attached to every new test run stores that run's test definition file on a shared
 * static handler. setData then parses the data on that handler, removes earlier coverage markers
 * from the file and its project, and creates one transient marker per covered line, typed as
 * success or failure and carrying the test ID. setData therefore relies on a run having finished
 * first so that the file is set.
 */
package com.fenvetra.eclipse.testing;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.eclipse.testing.results.ITestRunAddListener;
import com.fenvetra.eclipse.testing.results.ITestRunListener;
import com.fenvetra.eclipse.testing.results.ResultProvider;
import com.fenvetra.eclipse.testing.results.TestResult;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexprparser.MExprParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class TestCoverageHandler implements ITestRunAddListener {
	
	/**
	 * The single instance that setData works on. Listener instances registered elsewhere write the
	 * file into this one, not into themselves.
	 */
	static TestCoverageHandler handler = new TestCoverageHandler();
	
	/**
	 * Holds the latest raw coverage text handed to setData.
	 */
	String fData = "";
	private IFile fFile;
	
	public static final String TEST_COVERAGE_SUCCESS = "com.fenvetra.eclipse.testing.TestCoverageSuccess";
	public static final String TEST_COVERAGE_FAILURE = "com.fenvetra.eclipse.testing.TestCoverageFailure";
	
	public static void setData(String data) {
		handler.fData = data;
		handler.handleData(data);
	}

	void setFile(IFile file) {
		fFile = file;
	}
	
	private void handleData(String testCoverageData) {
		MExprParser p = new MExprParser();
		MExpr ast = p.generate(new StringReader(testCoverageData));
		// Clearing runs as one workspace operation, so all marker deletions arrive as a single
		// change.
		IWorkspaceRunnable r = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				try {
					fFile.deleteMarkers(TEST_COVERAGE_FAILURE, true, IResource.DEPTH_INFINITE);		
					fFile.deleteMarkers(TEST_COVERAGE_SUCCESS, true, IResource.DEPTH_INFINITE);
				} catch (CoreException e1) {
					MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
				}

				// Coverage markers are removed across the whole project, since createMarker places
				// them on any project file named in the data, not only the test file.
				IMarker[] findMarkers = fFile.getProject().findMarkers(TEST_COVERAGE_SUCCESS, true, IResource.DEPTH_INFINITE);
				for (int i = 0; i < findMarkers.length; i++) {
					IMarker iMarker = findMarkers[i];
					iMarker.delete();
				}
				findMarkers = fFile.getProject().findMarkers(TEST_COVERAGE_FAILURE, true, IResource.DEPTH_INFINITE);
				for (int i = 0; i < findMarkers.length; i++) {
					IMarker iMarker = findMarkers[i];
					iMarker.delete();
				}
			}
		};
		try {
			// The project is the scheduling rule, and flag 1 is IWorkspace.AVOID_UPDATE, which
			// lets change notifications wait until the operation ends.
			this.fFile.getProject().getWorkspace().run(r, this.fFile.getProject(), 1, null);
		} catch (CoreException e) {
			MEETPlugin.log(e);
		}
		// MExpr parts are 1-based, hence the loop runs from 1 through length inclusive.
		for (int i = 1; i < ast.length() +1; i++) {
			List<String> lines = new ArrayList<String>();
			String name = "";
			MExpr entry = ast.part(i);
			// In each entry, the second element of the first part is the test ID and that of the
			// second part the result type; the second element of the third part lists the file
			// locations.
			String testID =  entry.part(1).part(2).toString();
			String resultType =  entry.part(2).part(2).toString();
			MExpr lineLocs = entry.part(3).part(2);
			// Only the first location is read: its first element is the file name, with quotes
			// stripped, and its second the list of lines. Example: if it pairs "src/a.m" with {3,
			// 7}, lines becomes ["3","7"] and two markers go to src/a.m. An empty location list
			// leaves the name empty, so the entry is skipped.
			if (lineLocs.length() > 0) {
				MExpr theLines = lineLocs.part(1).part(2);
				name  =  StringUtilities.stripQuotes(lineLocs.part(1).part(1).toString());
				for (int posIndex = 1; posIndex < theLines.length()+1; posIndex++) {
					lines.add(theLines.part(posIndex).toString());
				}
			}
			
			System.out.println(lineLocs + name);
			if (name != null && name.trim().length() > 0) {
				createMarker(this.fFile.getProject(),  name,  resultType,  testID, lines);
				
			}
		}
	}

	private void createMarker(final IProject iProject, String filename, final String resultType,  final String testID, List<String> lines) {
		// The name is resolved relative to the project, so src/a.m in project Proj maps to
		// /Proj/src/a.m.
		final IFile file = iProject.getFile(filename);
		try {
			final List<Map> markerDefs = new ArrayList<Map>();
			for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
				String currLine = (String) iterator.next();

				Map markerAttribs = new HashMap();
				markerAttribs.put(IMarker.MESSAGE, resultType + ":" + testID);
				markerAttribs.put(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
				markerAttribs.put(IMarker.TRANSIENT, Boolean.TRUE);
				// Each line text must parse as an integer; a NumberFormatException is not a
				// CoreException and is not caught here.
				markerAttribs.put(IMarker.LINE_NUMBER, new Integer(Integer.parseInt(currLine)));
				markerAttribs.put("com.fenvetra.eclipse.MEET.testID", testID); 
				markerDefs.add(markerAttribs);
			}
			IWorkspaceRunnable r = new IWorkspaceRunnable() {
				public void run(IProgressMonitor monitor) throws CoreException {
					for (Iterator iterator = markerDefs.iterator(); iterator.hasNext();) {
						Map currAttr = (Map) iterator.next();
		            	// A match needs the result text including its surrounding double quotes;
		            	// anything else, including an unquoted Success, gives a failure marker.
		            	boolean success = resultType.equals("\"" + "Success" + "\"");
		            	if (success)				
		            		currAttr.put(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		            	else
		            		currAttr.put(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		            	// Lines naming files that do not exist in the project produce no marker
		            	// and no error.
		            	if (file.exists()) {
		            		final IMarker marker =  file.createMarker(success ? TEST_COVERAGE_SUCCESS : TEST_COVERAGE_FAILURE);
		            		marker.setAttributes(currAttr);
		            	}
					}
	            }
		    };

		    // Creating every marker inside one runnable batches them into one resource change.
		    iProject.getWorkspace().run(r, null);
		} catch (CoreException e) {
			MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
		}
	}

	public void testRunAdded(final ResultProvider prov) {

		// Only testRunFinished acts; every other callback does nothing.
		prov.addTestRunListener(new ITestRunListener() {

			public void testSuiteStarted(ResultProvider prov) {
			}

			public void testSuiteFinished(ResultProvider prov) {
			}

			public void testRunStarted(ResultProvider prov) {
			}

			public void testRunNumberOfTests(int count) {
			}

			public void testRunFinished(ResultProvider result) {
				// The file goes to the static handler, which the next setData call marks up; a
				// later finished run replaces it.
				handler.setFile(result.getTestDefinitionFile());
			}

			public void testFatal(String message) {

			}

			public void testCaseSuccess(TestResult test) {
			}

			public void testCaseMessageFailure(TestResult result) {
			}

			public void testCaseFailure(TestResult result) {
			}

			public void testCaseError() {
			}
		});

	}
}
