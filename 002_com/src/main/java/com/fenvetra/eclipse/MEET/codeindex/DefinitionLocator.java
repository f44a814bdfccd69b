/*
 * Holds where a function is defined (file, project and position) along with its package name,
 * usage message, template and value. The constructor sets every field once, and the getters read
 * them back. The package name and usage message getters turn null into an empty string, while the
 * others return whatever was stored, null included.
 */
package com.fenvetra.eclipse.MEET.codeindex;

/**
 *  Maintains information about location of a function's definition.
 * 
 */
public class DefinitionLocator {
	String fFunction;
	String fFilename;
	String fProject;
	String fPackageName;
	String fUsageMessage;
	int fPosition;
	/**
	 * These two fields, unlike the rest, are private and final, so only getFunctionTemplate and
	 * getValue can read them.
	 */
	private final String fFunctionTemplate;
	private final String fValue;

	public DefinitionLocator(String function_, String filename_, String project_, int position_,
			String packageName, String usageMessage, String functionTemplate, String value) {
		fFunction = function_;
		fFilename = filename_;
		fProject = project_;
		fPosition = position_;
		fPackageName = packageName;
		fUsageMessage = usageMessage;
		fFunctionTemplate = functionTemplate;
		fValue = value;
	}

	public String getFunction() {
		return fFunction;
	}

	public String getFilename() {
		return fFilename;
	}

	public String getProject() {
		return fProject;
	}

	public int getPosition() {
		return fPosition;
	}

	public String getPackageName() {
		if (fPackageName == null) return "";
		return fPackageName;
	}

	public String getUsageMessage() {
		if (fUsageMessage == null) return "";
		return fUsageMessage;
	}
	
	public String getFunctionTemplate() {
		return fFunctionTemplate;
	}

	public String getValue() {
		return fValue;
	}
}
