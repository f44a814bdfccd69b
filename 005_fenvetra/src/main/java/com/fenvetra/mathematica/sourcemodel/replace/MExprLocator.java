package com.fenvetra.mathematica.sourcemodel.replace;

import java.util.List;

/**
 * Records a list of source ranges, which can be searched
 * for a single MExpr range.
 */
public class MExprLocator {
	MExprPosition[]  fPositions;
	
	public MExprLocator( List locations ) {
		// Every element of locations must be an MExprPosition, or the copy into the typed array
		// fails.
		fPositions = (MExprPosition[]) locations.toArray( new MExprPosition[locations.size()] );
	}
	
	
	/**
	 * Returns <b>true</b> if this MExprLocator overlaps the source position
	 * specified by <i>pos</i>.
	 */
	public boolean contains(int[] pos) {
		// pos must hold at least two entries: start, then end.
		int start = pos[0];
		int end = pos[1];
		
		// Simple linear search over all recorded ranges
		for (int i = 0; i < fPositions.length; i++) {
			// Both ends are inclusive, so {3, 5} and {5, 9} overlap because they share index 5.
			if( fPositions[i].getFirst() <= end && fPositions[i].getLast() >= start ) {
				return true;
			}
		}
		
		return false;
	}

	public int length() {
		return fPositions.length;
	}
}
