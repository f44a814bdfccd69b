package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;

public class Verbatim extends MExprPattern {
    
    /**
     * The matcher itself.
     */
    Matcher fMatcher;
    /**
     * The expression which must match exactly.
     */
    MExpr fExpr;
    
    /**
     * Constructor.
     * @param m The matcher.
     * @param pattern The Verbatim[] expression.
     * @throws PatternCreateException Thrown if the pattern is not
     * of the right format.
     */
    public Verbatim(Matcher m, MExpr pattern) throws PatternCreateException {
        // Exactly one argument is allowed, the expression that must be matched literally.
        if (pattern.length() != 1) {
            throw new PatternCreateException(pattern,
                    "Verbatim takes one argument");
        }
        fMatcher = m;
        fExpr = pattern.part(1);
    }
    
    /**
     * Tries to match this Verbatim expression to the expression.
     * 
     * @param expr The expression to be matched.
     * 
     * @param bindings The bindings object to use for storing
     * binding information.
     * 
     * @return <code>expr</code> if this pattern can match <code>expr</code> successfully,
     * <code>null</code> otherwise.
     */
    public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
        // Compared with sameQ and nothing is bound, so blanks inside Verbatim match only identical
        // blanks.
        return fExpr.sameQ(expr) ? expr : null;
    }
    
    public String toString() {
        return "<Verbatim| " + fExpr + " >";
    }
}
