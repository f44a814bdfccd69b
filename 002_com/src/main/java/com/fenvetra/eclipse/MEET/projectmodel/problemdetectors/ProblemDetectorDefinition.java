/*
 * Pairs one detector with its problem id, display name and default enablement; isEnabled works out
 * the setting in effect from a preference store keyed by the problem id.
 */
package com.fenvetra.eclipse.MEET.projectmodel.problemdetectors;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Definition data class for objects that detect problems
 * @see ProblemDetectorManager
 */

public class ProblemDetectorDefinition {

	private final IProblemDetector fProblemDetector;
	private final String fProblemID;
	private final String fName;
	private boolean fDefaultEnablement;	
	
	public ProblemDetectorDefinition(
			IProblemDetector probDet,
			String problemID, 
			String name, boolean defaultEnablement) {
		fProblemDetector = probDet;
		fProblemID = problemID;
		fName = name;
		fDefaultEnablement = defaultEnablement; 
	}

	public String getProblemID() {
		return fProblemID;
	}

	public String getName() {
		return fName;
	}

	public IProblemDetector getProblemDetector(){
		return fProblemDetector;
	}

	/**
	 * The default is used only when the store has no entry under the problem id, so a stored false
	 * overrides a default of true.
	 */
	public boolean isEnabled(IPreferenceStore store) 
	{
		if ( !store.contains(fProblemID) )
			return fDefaultEnablement;
		
		return store.getBoolean(fProblemID); 
	}
	
	public boolean getDefault()
	{
		return fDefaultEnablement;  
	}
}
