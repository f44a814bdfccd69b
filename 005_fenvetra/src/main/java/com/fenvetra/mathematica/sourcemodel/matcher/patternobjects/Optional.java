package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.structural.MExprStructure;

/**
 * Class for the Optional pattern.  Objects of this
 * class are maintained as an MNormal.
 * 
 *
 */
public class Optional extends MExprPattern {
    Matcher fMatcher;
    MExpr fPatternData;
    
    /**
     * Constructs pattern objects for the Optional pattern.  Objects of
     * this class are represented as an MNormal:
     *      {{<Pattern with Optional replaced by its pattern>}, 
     *       {<Pattern with Optional dropped>, <Alternative>}}
     *       
     * The Alternative is represented as an MNormal:
     *      {<Option pattern>, <Default value>}.
     *      
     * The purpose of the two expressions is to handle the case where we
     * attempt to match the empty sequence.  If the first expression does
     * not match, the expression is matched against the second expression,
     * which drops the Optional parameter.  If that match is successful, we
     * try matching the alternatives against their default values.  All of
     * the alternatives must match.
     * 
     * @param m The matcher.
     * 
     * @param exprIn The expression containing the Optional parameter.
     * 
     * @param pos The position of the Optional parameter.
     * 
     * @throws PatternCreateException Thrown if the pattern is not of
     * the right form.
     */
    public Optional(Matcher m, MExpr exprIn, int pos) throws PatternCreateException {  
        // The cast assumes the caller passes the normal expression that holds the Optional, and
        // pos is its position among the arguments.
        MNormal expr = (MNormal)exprIn;
        MExpr optE = expr.part(pos);
        // Optional[patt, default] is required; a one-argument Optional is rejected here rather
        // than given an implicit default.
        if (optE.length() != 2) {
            throw new PatternCreateException(expr, "Optional takes two arguments");
        } 
        
        // The pattern with Optional replaced by its pattern:
        MExpr optPatt = optE.part(1);
        // For f[x, Optional[y_, 0]], e1 is f[x, y_], which matches when the argument is present.
        MExpr e1 = MExprStructure.replaceElement(expr, pos, optPatt);
        
        // The pattern without the Optional expression.  This is tried
        // if we want to match the empty sequence.
        MExpr e2 = MExprStructure.dropElement(expr, pos);
        
        // Process these patterns for other pattern objects.
        e1 = m.processPattern(e1);
        // e2 is f[x], so an expression with one fewer argument can still match; its variables are
        // then bound from the default below.
        e2 = m.processPattern(e2);
        
        // The alternatives
        MExpr altVals = new MNormal(MExpr.LISTexpr, 
                                    m.processPattern(optPatt),
                                    optE.part(2));
        
        // Now construct two MNormals.
        e1 = new MNormal(MExpr.LISTexpr, e1);
        // e2 is {pattern, {optPatt, default}}; tryAlternate treats every part after the first as a
        // {pattern, value} pair to match.
        e2 = new MNormal(MExpr.LISTexpr, e2, altVals);
        
        fMatcher = m;
        // Order matters: the present-argument form is tried first, so a real argument wins over
        // the default whenever both could match.
        fPatternData = new MNormal(MExpr.LISTexpr, e1, e2);       
    }
    
    /**
     * Return <code>expr</code> if it matches this pattern.  See
     * the description of the constructor for how this works.
     * 
     * @param expr The expression to match.
     * 
     * @param bindings The bindings object.
     * 
     * @return <code>expr</code> if this is a successful match,
     * <code>null</code> otherwise.
     */
    public MExpr matchPattern(MExpr expr, PatternBindings bindings) {
        // Each alternative shares the same bindings object and nothing is cleared between tries,
        // so a failed first try can leave bindings that the second try then sees.
        for (int i = 1; i <= fPatternData.length(); i++) {
            
            // Try this alternative.
            MExpr ef = tryAlternate(expr, fPatternData.part(i), bindings);
            if (ef != null) {
                return ef;
            }
        }
        return null;
    }
    
    /**
     * Try the alternative.
     * 
     * @param expr The expression to be matched.
     * 
     * @param pattList The list containing the pattern and the alternative
     * substitutions, if any.
     * 
     * @param bindings The bindings object.
     * 
     * @return <code>expr</code> if the alternative matches, <code>null</code>
     * otherwise.
     */
    MExpr tryAlternate(MExpr expr, MExpr pattList,
                       PatternBindings bindings) {
        MExpr pattern = pattList.part(1);
        
        // The default values are only checked after the reduced pattern matched, so their
        // variables are bound in the same bindings object.
        if (fMatcher.matchRecursive(expr, pattern, bindings) == null) {
            return null;
        }
        
        // Try the substitutions for the missing expressions.
        for (int i = 2; i <= pattList.length(); i++) {
            MExpr ei = pattList.part(i);
            
            MExpr missPatt = ei.part(1);
            MExpr defVal = ei.part(2);
            
            // Matching the default against the Optional's own pattern binds its variable, e.g. y
            // to 0, as if the argument had been written out.
            if (fMatcher.matchRecursive(defVal, missPatt, bindings) == null) {
                return null;
            }
        }
        return expr;
    }
    
    public String toString() {
        return "<Optional| " + fPatternData + " >";
    }
}
