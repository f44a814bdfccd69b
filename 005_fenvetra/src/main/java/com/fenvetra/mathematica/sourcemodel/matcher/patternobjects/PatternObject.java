package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mexpr.MExpr;

/**
 * The interface for objects that can be pattern objects.
 * 
 *
 */

public interface PatternObject {
    /**
     * Tries to match the pattern to the expression.
     * 
     * @param expr The expression to be matched.
     * 
     * @param bindings The bindings object to use for storing
     * binding information.
     * 
     * @return <code>expr</code> if this pattern can match <code>expr</code> successfully,
     * <code>null</code> otherwise.
     */
    public MExpr matchPattern(MExpr expr, PatternBindings bindings);
}
