package com.fenvetra.mathematica.evaluator.structural;

import com.fenvetra.mathematica.evaluator.EvaluatorEnvironment;
import com.fenvetra.mathematica.evaluator.MNormalEvaluator;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;

public class Dimensions implements MNormalEvaluator {

	/*  <ul>
	 <li> Dimensions(A) gives the dimensions of A
	 <li> If A is a rectangular array (i.e. A is a tensor with some order), then the resulting list will have n elements (where n is the order of A) and each
	 element will give the respective size in that order
	 </ul>
	 */

	MExpr fHead;

	/**
	 * The buffer is kept between calls and reused, so this evaluator keeps state and one instance
	 * cannot serve overlapping calls.
	 */
	int[] fDimArray = null;
	int fMaxDepth;
	int fLimit;

	public MExpr evaluate(MNormal e, EvaluatorEnvironment env) {
		if (e.length() < 1)
			return e;

		MExpr test = e.part(1);
		MInteger eInt;
		MNormal ef;

		//we must assume there could be a list of lists of lists (of lists) of various sizes
		//we calculare dimensions (a,b,...,n) where there are a elements to this list, b elements inside each element, etc...
		fLimit = -1;
		if (fDimArray == null) {
			fDimArray = new int[10];
		}
		fMaxDepth = -1;

		// Every nested level has to share the outer head, so a list of lists counts, but a list
		// holding f(...) stops at that level.
		fHead = test.head();

		//Do the recursive run
		dimensionsRecurse(test, 0);

		//no limit was hit (e.g. empty lists at the deepest level), so every visited level counts
		if (fLimit < 0) {
			// Example: for {{1,2},{3,4}} the atoms at depth 2 set fLimit to 2, giving {2,2}; for
			// {{},{}} no atom is reached, fMaxDepth is 1, and the result is {2,0}.
			fLimit = fMaxDepth + 1;
		}

		ef = new MNormal(MExpr.LISTexpr);
		for (int i = 0; i < fLimit; i++) {
			eInt = new MInteger(Integer.toString(fDimArray[i]));
			ef.append(eInt);
		}

		// The array only grows past 10 by doubling, so a deep call leaves a large buffer behind;
		// it is dropped here and rebuilt at size 10 on the next call.
		if (fDimArray.length > 10) {
			//if this array size is large (more than 10 dimensions?), free it up!
			fDimArray = null;
		}

		return ef;
	}

	void dimensionsRecurse(MExpr e, int depth) {
		//make sure we are not beyond the level we should care for...
		if (fLimit >= 0 && fLimit <= depth) {
			return;
		}

		//All MExpr must be MNormal in order to care about any dimensions
		if (!(e instanceof MNormal)) {
			fLimit = depth;
			return;
		}
		//All MExpr must be of the same type, otherwise this is not proper tensor-like object
		if (!e.head().sameQ(fHead)) {
			fLimit = depth;
			return;
		}

		if (depth > fMaxDepth) {
			//we have never seen this level before!
			fMaxDepth = depth;
			//set the length of this level to equal the length of the array at the current depth
			if (fDimArray.length <= depth) {
				//grow this array so the dimension stays up to date
				int[] newArray = new int[fDimArray.length * 2];
				System.arraycopy(fDimArray, 0, newArray, 0, fDimArray.length);
				fDimArray = newArray;
			}
			fDimArray[depth] = e.length();
		} //end of first visit at this depth
		else {
			//have been at this depth recursively before, dimensions must match
			//i.e. we have a rectangular array
			if (fDimArray[depth] != e.length()) {
				fLimit = depth;
				return;
			}
		}

		//we have viably levels deeper, so just keep going
		for (int i = 1; i <= e.length(); i++) {
			dimensionsRecurse(e.part(i), depth + 1);
		}

	}

}
