/*
 * Holds one match in source-model terms: the matched Expression, a map from capture name to a List
 * of Expressions, and a pattern index that defaults to 0.
 */
package com.fenvetra.mathematica.sourcemodel.matcher;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Match {
	
	private Map fMap;
	private Expression fExpr;
	private int fPatternIndex;

	public Match( Expression expr, Map map) {
		this(expr, map, 0);
	}

	public Match( Expression expr, Map map, int index) {
		fExpr = expr;
		fMap = map;
		fPatternIndex = index;
	}
	
	public List getCapture( String key) {
		List retValue = (List) fMap.get( key);
		if( retValue == null)
			retValue = Collections.EMPTY_LIST;
		return retValue; 
	}
	
	public Set getKeys() {
		 return fMap.keySet();
	}
	
	public Expression getExpression() { return fExpr; }
	
	public int getPatternIndex() { return fPatternIndex; }
	
	
	

	
}
