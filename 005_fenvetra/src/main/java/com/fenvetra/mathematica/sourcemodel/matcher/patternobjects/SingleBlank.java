package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;

/**
 * Matches one expression; with a head the expression's head must be sameQ to it.
 */
public class SingleBlank extends MExprPattern {
    
    /**
     * The matcher itself.
     */
    Matcher fMatcher;
    /**
     * The Blank expression, holding the head if one is given.
     */
    MExpr fPattern;
    
    /**
     * Constructor.
     * @param m The matcher.
     * @param pattern The expression containing the head of the
     * blank.
     * @throws PatternCreateException Thrown if the pattern is not
     * of the right format.
     */
    public SingleBlank(Matcher m, MExpr pattern) throws PatternCreateException {
        // Blank takes no argument or one head, so _ and _Integer are accepted and _[a, b] is
        // rejected here.
        if (pattern.length() > 1) {
            throw new PatternCreateException(pattern, 
                "Blank takes zero or one argument");
        }
        fMatcher = m;
        fPattern = pattern;
    }
    
    /**
     * Tries to match this single blank pattern to the expression.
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
        // The constructor already rejects this case, so this check never fires for objects it
        // built.
        if (fPattern.length() > 1) {
            return null;
        }
        
        // Check the head.
        if (fPattern.length() > 0) {
            MExpr headPattern = fPattern.part(1);
            MExpr headExpr = expr.head();
            return headPattern.sameQ(headExpr) ? expr : null;
        } else {
            return expr;
        }
    }
    
    public String toString() {
        return "<Blank| " + fPattern + " >";
    }
}
