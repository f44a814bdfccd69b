package com.fenvetra.eclipse.MEET.projectmodel.problemdetectors;

/**
 * Immutable holder for one detected problem; all values are stored as given, without checks.
 */
public class DefaultProblem implements IProblem {

	private String problemId_;
	private int[] range_;
	private String message_, longText_;
	private int severityLevel_ ; 
	private int lineNumber_;

	/**
	 * Creates a new problem.
	 * 
	 * @param problemId the problem id
	 * @param range the source range
	 * @param msg the message
	 * @param longText the longer descriptive text
	 * @param severityLevel the severity level
	 * @param linenum the line number 
	 */
	public DefaultProblem(String problemId, int[] range, String msg, String longText, int severityLevel, int linenum) {
		problemId_ = problemId;
		// The array is kept by reference, not copied, and is returned as is by getSourceRange().
		range_ = range;
		message_ = msg; 
		longText_ = longText; 
		severityLevel_ = severityLevel; 
		lineNumber_ = linenum; 
	}

	public String getProblemId() {
		return problemId_;
	}

	public int[] getSourceRange() {
		return range_;
	}

	
	public String getMessage()
	{
		return message_;
	}
	
	public String getLongText() {
		return longText_;
	}

	public int getSeverityLevel() {
		return severityLevel_;
	}

	public int getLineNumber() {
		return lineNumber_;
	}
}
