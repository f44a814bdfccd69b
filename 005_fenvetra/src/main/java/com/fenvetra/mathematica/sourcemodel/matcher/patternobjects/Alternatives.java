/*
 * Matches an expression against several prepared subpatterns in turn and returns the first
 * success. Bindings made by a failed attempt are rolled back to a mark before the next subpattern
 * is tried.
 */
package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

/**
 * Alternatives patterns.
 */
public class Alternatives extends MExprPattern
{
	/**
	 * Each argument goes through the matcher's processPattern once, here, and is stored as an
	 * element of a List, so matching only walks prepared patterns.
	 */
	public Alternatives(Matcher m, MExpr expr) throws PatternCreateException {
        if (expr.length()<1) {
            throw new PatternCreateException(expr, "Alternatives takes at least one argument");
        }

		MNormal ef=new MNormal(MExpr.LISTexpr);
        MExpr ei;
		for (int i=1; i<=expr.length(); i++) {
			ei=expr.part(i);
			ei=m.processPattern(ei);
			ef.append(ei);
        }
        fMatcher=m;
        fPattern=ef;
    }
	
	public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
 		MExpr ePatt;
		int maxPatternMatch=bindings.getMark();

        for (int i=1; i<=fPattern.length(); i++) {
            ePatt=fPattern.part(i);
			MExpr res=fMatcher.matchRecursive(expr, ePatt, bindings);
            if (res!=null) {
                return res;
            }
			bindings.clearToMark(maxPatternMatch);

        }
        return null;
    }
	
    public String toString() {
        return "<Alternatives| " + fPattern + " >";
    }

	//  pattern match data
	Matcher fMatcher;
	MExpr fPattern;
}
