/*
 * Wraps exactly one subpattern, processed once at construction, and matches by passing the same
 * bindings straight to it. The wrapper adds no test and no binding of its own.
 */
package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;

public class HoldPattern extends MExprPattern
{
	public HoldPattern(Matcher m, MExpr expr) throws PatternCreateException
	{
		fMatcher=m;
        if(expr.length()!=1) {
            throw new PatternCreateException(expr, "HoldPattern takes one argument.");
        }
		fPattern=m.processPattern(expr.part(1));
	}
	
	public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
		return fMatcher.matchRecursive(expr, fPattern, bindings);
	}

    public String toString() {
        return "<HoldPattern|  " + fPattern + " >";
    }

	//  extra data
	Matcher fMatcher;
	MExpr fPattern;
}
