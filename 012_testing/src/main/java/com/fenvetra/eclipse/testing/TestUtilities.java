/*
 * Recognises test expressions by head name, both in parsed expressions (MExpr) and in the editor
 * source model. It extracts the TestID option of a test as a string, and adds or clears transient
 * test result markers on workspace files. getTestID and getTestIDString check the head first and
 * then scan for the TestID rule. createTestMarker and clearTestMarkers wrap their marker changes
 * in workspace runnables, so each call yields one batched resource change.
 */
package com.fenvetra.eclipse.testing;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class TestUtilities {

	
	
	/**
	 * The symbol that the left-hand side of a TestID rule must be sameQ to.
	 */
	public static MExpr TestIDExpr = new MSymbol("TestID");

	/**
	 * This set defines which heads are allowed to be positioned at operator 0
	 * in an expression that represents a test.
	 */
	private static Set<String> TEST_EXPRESSION_HEADS = new HashSet<String>();
	static {
		TEST_EXPRESSION_HEADS.add("Test");
		TEST_EXPRESSION_HEADS.add("VerificationTest");
		TEST_EXPRESSION_HEADS.add("NTest");
		TEST_EXPRESSION_HEADS.add("OrTest");
		TEST_EXPRESSION_HEADS.add("OrNTest");
		TEST_EXPRESSION_HEADS.add("ExactTest");
		TEST_EXPRESSION_HEADS.add("TestMatch");
		TEST_EXPRESSION_HEADS.add("ExactInputTest");
		TEST_EXPRESSION_HEADS.add("NTestMatch");
	}
  	
	/**
	 * Gets a test ID if the expression represents a test. If this method
	 * returns null, it means the expression does not represent a test.
	 */
	public static MString getTestID(MExpr e) {
		return getTestID(e, false);
	}
	
	public static MString getTestID(MExpr e, boolean allowStringJoin) {
		if (!isTestExpression(e))
			return null;
		
		MExpr testIdExpr = findTestIDRule(e);
		if (testIdExpr == null) {
			return null;
		}
		// Example: VerificationTest[1 + 1, 2, TestID -> "sum"] yields "sum". With allowStringJoin
		// and TestID -> StringJoin["sum", suffix], the first argument "sum" is used. A StringJoin
		// with a single argument is left as it is and, not being an MString, gives null.
		MExpr testID = testIdExpr.part(2);
		if (allowStringJoin) {
			if (testID.head().sameQ(MExpr.STRINGJOINexpr)) {
				if (testID.length() > 1)
					testID = testID.part(1);
			}
		}
		if (!(testID instanceof MString)) {
			return null;
		}	
		return (MString) testID;
	}
	
	private static MExpr findTestIDRule(MExpr e) {
		// Scans from the last argument down, so with two TestID rules the later one wins. Both ->
		// and :> are accepted, but only with exactly two parts and TestID as the left side.
		for (int index = e.length(); index > 0; index--) {
			MExpr currExpr = e.part(index);
			if ((currExpr.head().sameQ(MExpr.RULEexpr) || currExpr.head().sameQ(MExpr.RULEDELAYEDexpr)) && currExpr.length() == 2 && currExpr.part(1).sameQ(TestIDExpr)) {
				return currExpr;
			}
		}
		return null;
	}
	
	public static String getTestIDString(MExpr e) {
		return getTestIDString(e, false);
	}
	
	public static String getTestIDString(MExpr e, boolean allowStringJoin) {
		MString estr = getTestID(e, allowStringJoin);
		if (estr == null)
			return null;
		// Null passes through when the expression is not a test or has no string ID.
		return estr.toJavaString();
	}
	
	public static final boolean isTestExpression(Expression expr){
		String head = expr.getHead();
		return checkIfTestHead(head);
	}

	public static final boolean isTestExpression(MExpr expr)  {
		// Compares the head's text form, so this overload, the Expression overload and TestQ share
		// one head set.
		String head = expr.head().toString();
		return checkIfTestHead(head);
	}
	
	private static boolean checkIfTestHead(String head) {
		if (TEST_EXPRESSION_HEADS != null)
			return TEST_EXPRESSION_HEADS.contains(head);
		else
			return false;
	}
	
    /**
     * Predicate over source model elements: true only for Expression nodes whose head is a test
     * head, false for any other element kind.
     */
    public final static ModelElementPredicate TestQ = new ModelElementPredicate() {
    
    	public boolean evaluate(ModelElement el) {
    		if(el instanceof Expression){
    			Expression expr = (Expression)el;
    			String head = expr.getHead();
    			return checkIfTestHead(head);
    		}else{
    			return false;
    		}
    	}

   };
   
 	public static final String TEST_SUCCESS = "com.fenvetra.eclipse.testing.TestSuccess";
	public static final String TEST_FAILURE = "com.fenvetra.eclipse.testing.TestFailure";   
   
/**
 * Adds exactly one marker per call. The marker type follows resultType compared with "Success"
 * including its quote characters. The marker is transient, so it is not saved with the workspace,
 * and currLine is used unchecked.
 */
public static void createTestMarker(final IFile file, final String resultType, final String testID, final int currLine) {
	try {
		final List<Map> markerDefs = new ArrayList<Map>();

			Map markerAttribs = new HashMap();
			markerAttribs.put(IMarker.MESSAGE, resultType + ":" + testID);
			markerAttribs.put(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
			markerAttribs.put(IMarker.TRANSIENT, Boolean.TRUE);
			markerAttribs.put(IMarker.LINE_NUMBER, currLine);
			markerAttribs.put("com.fenvetra.eclipse.MEET.testID", testID); 
			markerDefs.add(markerAttribs);
			IWorkspaceRunnable r = new IWorkspaceRunnable() {
				public void run(IProgressMonitor monitor) throws CoreException {
					for (Iterator iterator = markerDefs.iterator(); iterator.hasNext();) {
						Map currAttr = (Map) iterator.next();
		            	boolean success = resultType.equals("\"" + "Success" + "\"");
		            	if (success)				
		            		currAttr.put(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		            	else
		            		currAttr.put(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		            	
		            		// There is no existence check here, so a missing file makes
		            		// createMarker throw a CoreException, which is logged below.
		            		final IMarker marker =  file.createMarker(success ? TEST_SUCCESS : TEST_FAILURE);
		            		marker.setAttributes(currAttr);
					}
	            }
			};
			// Runs as one workspace operation, so the marker and its attributes appear in a single
			// change.
			file.getProject().getWorkspace().run(r, null);
		 
	} catch (CoreException e) {
		MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
	}
}

	/**
	 * Removes every success and failure test marker in the project that contains file, not only
	 * the markers on file itself.
	 */
	public static void clearTestMarkers(final IFile file) {
		IWorkspaceRunnable r = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				IMarker[] findMarkers = file.getProject().findMarkers(TEST_SUCCESS, true, IResource.DEPTH_INFINITE);
				for (int i = 0; i < findMarkers.length; i++) {
					IMarker iMarker = findMarkers[i];
					iMarker.delete();
				}
				findMarkers = file.getProject().findMarkers(TEST_FAILURE, true, IResource.DEPTH_INFINITE);
				for (int i = 0; i < findMarkers.length; i++) {
					IMarker iMarker = findMarkers[i];
					iMarker.delete();
				}
			}
		};
		try {
			// The project is the scheduling rule and flag 1 is IWorkspace.AVOID_UPDATE, deferring
			// notifications; failures are logged, not rethrown.
			file.getProject().getWorkspace().run(r, file.getProject(), 1, null);
		} catch (CoreException e) {
			MEETPlugin.log(e);
		}
	}
	
}
