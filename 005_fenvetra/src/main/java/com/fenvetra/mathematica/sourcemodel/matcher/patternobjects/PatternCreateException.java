package com.fenvetra.mathematica.sourcemodel.matcher.patternobjects;

import com.fenvetra.mexpr.MExpr;

/**
 * Class for exceptions generated while creating pattern objects.
 */

public class PatternCreateException extends Exception {
    
    /**
     * The expression that caused the problem.
     */
    MExpr fPattern;
    
    /**
     * The message for this exception.
     */
    String fMessage;
    
    /**
     * Constructor.
     * @param e The expression that caused the problem.
     * @param mess The message for this exception.
     */
    public PatternCreateException(MExpr e, String mess) {
        // Both values are kept in this class's own fields and are not handed to the Exception
        // superclass.
        fPattern = e;
        fMessage = mess;
    }
    
    /**
     * Get the expression that caused the problem.
     * @return The value of the fPattern instance variable
     */
    public MExpr getPattern() {
        return fPattern;
    }
    
    /**
     * Get the message for the exception.
     * @return The value of the fMessage instance variable.
     */
    public String getMessage() {
        // Returns the stored message, so it overrides Exception's message, which is never set.
        return fMessage;
    }
}
