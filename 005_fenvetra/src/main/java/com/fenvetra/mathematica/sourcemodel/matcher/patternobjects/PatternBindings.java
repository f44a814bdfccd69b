package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mexpr.MExpr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class for storing pattern variable bindings.
 * <p>
 * This version of the bindings object uses an object array
 * to store the bindings.
 * 
 *
 */

public class PatternBindings {
    /**
     * Holds the highest pattern number passed to addToBindings; clearToMark relies on it as
     * the upper end of the filled range.
     */
    int fMaxPatternNumber;
    MExpr[] fBindingArray;    
    Map fPatternNumberTable;
    int fNumPatterns;
    int fArrayIndex;
    
    /**
     * Constructor.
     * @param numPatterns The number of patterns to which these bindings
     * apply.
     * @param patternNumberTable The table created during the processing
     * of patterns.
     */
    public PatternBindings(int numPatterns, 
                           Map patternNumberTable) {
        this(numPatterns, patternNumberTable, 0);
    }
    
    /**
     * Constructor.
     * 
     * @param numPatterns The number of patterns to which these bindings
     * apply.
     * 
     * @param patternNumberTable The table created during the processing
     * of a pattern.
     * 
     * @param index The index of this object in the array of bindings.
     * 
     */
    public PatternBindings(int numPatterns,
                           Map patternNumberTable,
                           int index) {
        fArrayIndex = index;
        fNumPatterns = numPatterns;
        // Sized numPatterns + 1 so pattern numbers index directly from 1 to numPatterns; slot 0 is
        // left unused.
        fBindingArray = new MExpr[numPatterns + 1];
        fPatternNumberTable = patternNumberTable;
        fMaxPatternNumber = 0;
    }
    
    /**
     * Clone the current object.  Form a new object with the
     * same pattern set, and <code>fNumPatterns</code>, but 
     * the specified <code>index</code>.  The binding array
     * is <b>not</b> copied into the new object.  
     * 
     * @param arrayIndex The index of the object in the array 
     * of bindings.
     * 
     * @return The cloned object.
     */
    public PatternBindings cloneBindings(int arrayIndex) {
        // Starts with every binding empty; the pattern table is shared with this object, not
        // copied.
        PatternBindings newBindings =
            new PatternBindings(fNumPatterns, fPatternNumberTable, arrayIndex);
        return  newBindings;
    }
    
    /**
     * Get the index of this object in the array of Bindings
     * objects.
     * 
     * @return The index.
     */
    public int getArrayIndex() {
        return fArrayIndex;
    }
    
    /**
     * Search the bindings.
     * 
     * @param pattNumber The number of the pattern variable to lookup.
     * 
     * @return The found expression, or <code>null</code> if the name
     * is not found.
     */
    public MExpr searchBindings(int pattNumber) {
        // pattNumber must lie between 0 and fNumPatterns, or this throws
        // ArrayIndexOutOfBoundsException.
        return fBindingArray[pattNumber];
    }
    
    /**
     * Add a variable name to the bindings.  It is the responsibility
     * of the caller to insure that the name did <b>not</b> already
     * match something.  This is normally the case since variables are
     * always unique.
     * 
     * @param expr The expression to bind to the variable.
     * 
     * @param patternNumber The number of the pattern associated with the variable.
     */
    public void addToBindings(MExpr expr, int patternNumber) {
        fBindingArray[patternNumber] = expr;
        // Takes the maximum, so binding a lower number after a higher one keeps the mark.
        fMaxPatternNumber = Math.max(fMaxPatternNumber, patternNumber);
    }
    
    /**
     * Return the table of bindings.  This returns a Map object with
     * Strings as keys, and the associated MExpr objects as values.
     * 
     * @return The map object.
     */
    public Map getBindings() {
        HashMap bindings = new HashMap();
        for (Iterator iter = fPatternNumberTable.keySet().iterator(); iter.hasNext();) {
            String name = (String)iter.next();
            Integer num = (Integer)fPatternNumberTable.get(name);
            // Expects the table to map names to Integer pattern numbers; names with no current
            // binding are left out of the result.
            MExpr e = fBindingArray[num.intValue()];
            if (e != null) {
               bindings.put(name, e);
            }
        }
        return bindings;
    }
    
    /**
     * Return the <code>fMaxPatternNumber</code> instance variable.
     * 
     * @return The above instance variable.
     */
    public int getMark() {
        return fMaxPatternNumber;
    }
    
    /**
     * Clear to the specified mark.  All bindings in the table
     * with numbers greater than <code>number</code> are removed.  It is
     * the caller's responsibility to insure that <code>number</code> is a valid
     * mark, i.e. it was returned from the last call to getMark() or is 0.
     * 
     * @param number The mark to clear to.
     */
    public void clearToMark(int number) {
        // Clears only up to the current mark; with number at or above the mark nothing is cleared,
        // but the mark is still set to number.
        for (int i = number + 1; i <= fMaxPatternNumber; i++) {
            fBindingArray[i] = null;
        }
        fMaxPatternNumber = number;
    }
}
