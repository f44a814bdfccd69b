/*
 * Pair of source offsets, first and last, which MExprLocator.contains tests for overlap as a
 * closed range.
 */
package com.fenvetra.mathematica.sourcemodel.replace;

public class MExprPosition {
	int fFirst;
	int fLast;
	
	public MExprPosition(int first, int last) {
		fFirst = first;
		fLast = last;
	}

	public int getFirst() {
		return fFirst;
	}

	public int getLast() {
		return fLast;
	}
	
	public String toString() {
		return "{"+fFirst+", "+fLast+"}";
	}
}
