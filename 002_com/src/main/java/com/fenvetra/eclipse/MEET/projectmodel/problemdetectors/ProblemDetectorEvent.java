/*
 * Carries the details of one update to detectors: a start and an end value, whether the source was
 * reparsed, and whether the update is a full one.
 */
package com.fenvetra.eclipse.MEET.projectmodel.problemdetectors;

public class ProblemDetectorEvent {
	private int fStart, fEnd;
	private boolean fReparsed;
	private boolean fFullUpdate;
	
	/**
	 * This three-argument form always sets the full-update flag to false.
	 */
	public ProblemDetectorEvent(int start, int end, boolean reparsed)
	{
		this(start, end, reparsed, false); 
	}
	
	public ProblemDetectorEvent(int start, int end, boolean reparsed,
			boolean fullUpdate) {
		fStart = start;
		fEnd = end;
		fReparsed = reparsed;
		fFullUpdate = fullUpdate; 
	}

	public int getStart() {
		return fStart;
	}
	
	public int getEnd() {
		return fEnd;
	}
	
	public boolean getReparsed() {
		return fReparsed;
	} 
	
	public boolean isFullUpdate()
	{
		return fFullUpdate; 
	}
}
