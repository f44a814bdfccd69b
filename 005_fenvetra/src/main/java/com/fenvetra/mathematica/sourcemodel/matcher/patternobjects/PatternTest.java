package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

/**
 * Matches the inner pattern first, then passes the matched expression with bindings applied to the
 * test.
 */
public class PatternTest extends MExprPattern {
    
    /**
     * The matcher itself.
     */
    Matcher fMatcher;
    /**
     * The pattern to which the PatternTest is applied.
     */
    MExpr fPattern;
    
    /**
     * The test function itself.
     */
    MExpr fTest;
    
    /**
     * Constructor.
     * @param m The matcher.
     * @param e The expression containing the PatternTest, i.e.
     * PatternTest[arg, test].
     * @throws PatternCreateException Thrown if the pattern is not
     * of the right format.
     */
    public PatternTest(Matcher m, MExpr e) throws PatternCreateException {
        if (e.length() != 2) {
            throw new PatternCreateException(e, "PatternTest takes two arguments.");
        }
        
        fMatcher = m;
        // The inner pattern is processed now; the test expression is kept unprocessed because it
        // is applied, not matched.
        fPattern = m.processPattern(e.part(1));
        fTest = e.part(2);
    }
    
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
    public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
        // The inner match must run first so the variables it binds are substituted before the test
        // is built.
        MExpr res = fMatcher.matchRecursive(expr, fPattern, bindings);
        if (res == null) {
            return null;
        }
        
        // Apply the bindings, and evaluate the test.
        MExpr testExpr = fMatcher.applyBindings(res, bindings);  
        // The test is applied as fTest[testExpr], so a test like IntegerQ receives the matched
        // value.
        return fMatcher.evaluateTest(new MNormal(fTest, testExpr)) ? res : null;
    }
    
    public String toString() {
        return "<PatternTest| " + fPattern + "|" + fTest + " >";
    }
}
