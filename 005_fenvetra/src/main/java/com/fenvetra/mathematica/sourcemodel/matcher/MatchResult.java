/*
 * Holds one MExpr-level match: the matched expression, plus the name-to-expression map and array
 * index read from the PatternBindings at construction.
 */
package com.fenvetra.mathematica.sourcemodel.matcher;

import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.PatternBindings;
import com.fenvetra.mexpr.MExpr;

import java.util.Map;
import java.util.Set;

public class MatchResult {

	private Map fMap;
	private MExpr fExpr;
	private int fPatternIndex;

	public MatchResult( MExpr expr, PatternBindings bindings) {
		fExpr = expr;
		fMap = bindings.getBindings();
		fPatternIndex = bindings.getArrayIndex();
	}
	
	public MExpr getCapture( String key) {
		MExpr retValue = (MExpr) fMap.get( key);
		// Null for names that are not bound, unlike Match.getCapture, which returns an empty list.
		return retValue; 
	}
	
	public Set getKeys() {
		 return fMap.keySet();
	}
	
	public MExpr getExpr() { return fExpr; }
	
	public int getPatternIndex() { return fPatternIndex; }
	
	
	

	
}
