/*
 * Matches a wrapped subpattern but does not test the condition itself. On success it substitutes
 * the current bindings into the condition expression and passes the result to the matcher, which
 * collects it for later evaluation.
 */
package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;

public class Condition extends MExprPattern
{
	public Condition(Matcher m, MExpr expr) throws PatternCreateException
	{
        if(expr.length()!=2) {
            throw new PatternCreateException(expr, "Condition takes two arguments.");
        }
		// Only the first argument is processed as a pattern; the condition is stored as given.
		fMatcher=m;
		fPattern=m.processPattern(expr.part(1));
		fCondition=expr.part(2);
	}

    public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
		//  try and match pattern
		MExpr res=fMatcher.matchRecursive(expr,fPattern,bindings);
		if (res==null) return null;

		//  apply bindings to the condition and record it for later testing
		MExpr testExpr=fMatcher.applyBindings(fCondition,bindings);
		fMatcher.addCondition(testExpr);
		return res;
    }

    public String toString() {
        return "<Condition| " + fPattern + "|" + fCondition + " >";
    }
	
	//  extra data
	Matcher fMatcher;
	MExpr fPattern;
	MExpr fCondition;
}
