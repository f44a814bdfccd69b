package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.VariableData;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.VariableDataResult;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Class to locate a variable from the source code.
 * We want to know if the location in the source code corresponds 
 * to a variable definition and return the length of the string
 * in which the variable definition occurs.
 *  	  
 */
public class VariableLocator {
	/**
	 * Walks the model's local variables in order, reporting which source positions start a
	 * variable.
	 */
	MathematicaSourceModel model_;
    List variableList_;
	VariableData currentVariable_;
	private int fCurrentVariableIndex;
	
	public VariableLocator (MathematicaSourceModel model) {
		model_ = model;
    	variableList_ = null;
	}
	
	public void startScan (int position) {
		rewind (position);
	}
	
	/**
	 * get the length of the internal, variable definition string starting
	 * from position inPosition.
	 * 
	 * @param inPosition
	 * @return length of string starting from position inPosition
	 */
	public VariableDataResult getLength (int inPosition) {
		
		// No current variable means the scan is exhausted or the list was empty.
		if (currentVariable_ == null) {
			return null;
		}
		if(model_ == null) {
			MEETPlugin.log(IStatus.WARNING, "Null model", null);
					
		}
		// Positions before the current variable's start belong to no variable.
		int currentStart = model_.startPositionFromTokenIndex(currentVariable_.fVariable);
		if (inPosition < currentStart) {
			return null;
		}
        
		int endCurrent = model_.endPositionFromTokenIndex(currentVariable_.fVariable);
        // Skips variables ending before the position and retries; this assumes the list is sorted
        // by position.
        if (endCurrent < inPosition) {
        	advanceIteration ();
        	return getLength (inPosition);
        }
		
		if (inPosition == currentStart) {

			// Inclusive end, so a variable spanning 10..14 gives a length of 5.
			int res = model_.endPositionFromTokenIndex(currentVariable_.fVariable) - currentStart + 1;
			
			VariableDataResult varRes = new VariableDataResult ();
			varRes.fLength = res;
			if (currentVariable_.fConflict) {
				varRes.fType = 1;
			}
			
			// Moves on so the next call looks at the following variable.
			advanceIteration ();
			
			return varRes;
		}
		
		return null;
	}
	
	
	void advanceIteration () {
		currentVariable_ = null;
		// Leaves currentVariable_ null once the last entry has been passed.
		if (fCurrentVariableIndex < variableList_.size() - 1) {
			fCurrentVariableIndex++;
			currentVariable_ = (VariableData)variableList_.get(fCurrentVariableIndex);
		}
	}

	
	/**
	 * Position to the position at which string corresponding to a variable definition
	 * overlaps the current position.
	 *  
	 * @param position
	 */
	void rewind (int position) {
		
		/**
		 *  Set the variable iterator to the start of the variable list and
		 *  the current variable to the first of those.
		 */
		fCurrentVariableIndex = -1;
		// With fCurrentVariableIndex at -1, this loads entry 0 if it exists.
		advanceIteration ();
		
		/**
		 * Nothing to scan if the variable list is empty.
		 */
		if (currentVariable_ == null) {
			return;
		}
		
		/**
		 *  Binary search for the first variable overlapping the position
		 */
		fCurrentVariableIndex = binarySearchForTransitionPoint(position, 
				fCurrentVariableIndex, variableList_.size(), variableList_);
		
		/**
		 *  Advance the variable iterator until one of two conditions is met:
		 *   1. we hit the end of the list of variables
		 *   2. the variable we're at ends after the position
		 */
		do {
            // Stops at the first variable ending at or after the position.
            if (position <= model_.endPositionFromTokenIndex(currentVariable_.fVariable)) {
                return;
            }

            advanceIteration ();
		} while (currentVariable_ != null);
	}
	
	/**
	 * Narrows the range by halving until the interval is 2 or less, then returns the low bound;
	 * the caller's linear loop finishes the search.
	 */
	private int binarySearchForTransitionPoint (int position, int lowEnd, int highEnd, List list) {
		
		if (highEnd > lowEnd) {
			int interval = (highEnd - lowEnd) / 2;
			if (interval > 2) {
				VariableData midPoint = (VariableData)variableList_.get(lowEnd + interval);
    			int endPosMidPoint = model_.endPositionFromTokenIndex(midPoint.fVariable);
    			
    			if (position > endPosMidPoint) {
    				return binarySearchForTransitionPoint (position, lowEnd + interval, highEnd, list);
    			}
    			else {
    				return binarySearchForTransitionPoint (position, lowEnd, highEnd - interval, list);
    			}
			}
		}
		
		return lowEnd;
	}

	/**
	 * Refreshes variableList_ from the model and returns that list, so callers can lock on the
	 * same object the scan uses.
	 */
	public Object getLockObject() {
    	variableList_ = model_.getLocalVariables();
		return variableList_;
	}
}
