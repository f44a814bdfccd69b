package com.fenvetra.eclipse.MEET.projectmodel.problemdetectors;

/**
 * Severity levels are ordered by number, with errors highest; the rebuild variants sit one above
 * their plain level.
 */
public interface IProblem {

	public final static int SEVERITY_LEVEL_SUGGESTION = 0;
	public final static int SEVERITY_LEVEL_WARNING = 5;
	public final static int SEVERITY_LEVEL_REBUILD_WARNING = 6;
	public final static int SEVERITY_LEVEL_ERROR = 10;
	public final static int SEVERITY_LEVEL_REBUILD_ERROR = 11;
	
	
	public static final String MEET_WARNING_ID = "com.fenvetra.eclipse.MEET.warningIDs"; //$NON-NLS-1$
	
	/**
	 * Returns the problem id.
	 * @return the problem id
	 */
	String getProblemId();

	/**
	 * Returns the source range of this problem.
	 * 
	 * @return the source range
	 */
	int[] getSourceRange();
	
	
	/**
	 * Returns the message of this problem
	 * @return this problem's message
	 */
	String getMessage();
	
	
	/**
	 * @return this problems longer descriptive text
	 */
	String getLongText(); 
	
	
	
	/**
	 * Returns one of 	<ul>
	 * <li><code>SEVERITY_LEVEL_ERROR</code> 
	 * <li><code>SEVERITY_LEVEL_WARNING</code> 
	 * <li><code>SEVERITY_LEVEL_REBUILD_ERROR</code> 
	 * <li><code>SEVERITY_LEVEL_REBUILD_WARNING</code>
	 * <li><code>SEVERITY_LEVEL_SUGGESTION</code>
	 * </ul>
	 * 
	 * @return the severity level
	 */
	int getSeverityLevel();
	
	/**
	 * Returns the line number of  this problem.
	 * @return the source line number
	 */
	int getLineNumber();
}
