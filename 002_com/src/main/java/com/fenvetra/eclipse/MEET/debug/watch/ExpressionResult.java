/*
 * Carries one watch-expression outcome back to the Eclipse debug view. The first constructor wraps
 * the kernel's text in a variable value for display. The second marks the result as an error,
 * stores the message and leaves the value null. Neither form holds an exception.
 */
package com.fenvetra.eclipse.MEET.debug.watch;

import com.fenvetra.eclipse.MEET.debug.MathematicaBreakpointVariableValue;
import com.fenvetra.eclipse.MEET.debug.MscrapbookDebugTarget;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IWatchExpressionResult;

/**
 * The result of a watch expression evaluation
 */
public class ExpressionResult implements IWatchExpressionResult {
 
    MathematicaBreakpointVariableValue value = null;
    String exprText;
    String errorString;
    boolean error = false;
    
    ExpressionResult(MscrapbookDebugTarget debugTarget, String exprText, String content) {
        this.exprText = exprText;
        // The content is wrapped as given; an empty string still yields a value object.
        value = new MathematicaBreakpointVariableValue(debugTarget, content);
    }
    
    ExpressionResult(String exprText, String errorString) {
        this.exprText = exprText;
        this.errorString = errorString;
        // Only this constructor sets the flag, so hasErrors is false for every value-bearing
        // result.
        this.error = true;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.debug.core.model.IWatchExpressionResult#getValue()
     */
    public IValue getValue() {
        return value;
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.core.model.IWatchExpressionResult#hasErrors()
     */
    public boolean hasErrors() {
        return error;
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.core.model.IWatchExpressionResult#getErrorMessages()
     */
    public String[] getErrorMessages() {
        // Always a one-element array; for a successful result its element is null.
        String[] res = new String[1];
        res[0] = errorString;
        return res;
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.core.model.IWatchExpressionResult#getExpressionText()
     */
    public String getExpressionText() {
        return exprText;
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.core.model.IWatchExpressionResult#getException()
     */
    public DebugException getException() {
        // Errors are reported only through the message text.
        return null;
    }

}
