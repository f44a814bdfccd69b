/*
 * Succeeds on an expression only when the excluded pattern fails on it and, if a second pattern is
 * given, that pattern matches it. With no second pattern the expression itself is returned;
 * otherwise the second pattern's match result is returned.
 */
package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;

/**
 * Except patterns.
 */
public class Except extends MExprPattern
{
	public Except(Matcher m, MExpr expr) throws PatternCreateException {
        fMatcher=m;
        if (expr.length() < 1 || expr.length() > 2) {
            throw new PatternCreateException(expr, "Except must have one or two arguments.");
        }
		fExceptPattern = m.processPattern(expr.part(1));
		fTestPattern = null;

        if (expr.length() == 2) {
            MExpr pat2 = expr.part(2);
            // A sequence second argument is rejected here, so such an Except fails at construction
            // rather than during matching.
            if (PatternFactory.isSequence(pat2)) {
                throw new PatternCreateException(expr, "Except cannot take a variable pattern " +
                    "as its second argument.");
            }

            fTestPattern=m.processPattern(pat2);
		}
    }
	
	public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
  		// Bindings made while trying the excluded pattern are cleared, so they neither constrain
  		// the test pattern nor reach the match.
  		int mark=bindings.getMark();
  		MExpr res=fMatcher.matchRecursive(expr,fExceptPattern,bindings);
  		bindings.clearToMark(mark);
		// Any match of the excluded pattern makes the whole Except fail.
		if (res!=null) return null;
		if (fTestPattern==null) return expr;
		return fMatcher.matchRecursive(expr,fTestPattern,bindings);
	}
	
    public String toString() {
		if (fTestPattern==null) {
	        return "<Except| " + fExceptPattern + " >";
		} else {
	        return "<Except| " + fExceptPattern + " : " + fTestPattern + " >";
		}
    }

	//  pattern match data
	Matcher fMatcher;
	MExpr fExceptPattern, fTestPattern;
}
