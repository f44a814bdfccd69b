/*
 * Keeps only whether any error message has been added. The messages themselves are not stored.
 */
package com.fenvetra.remoteservices;

/** The simplest possible accumulator. */
public class SimpleMessageAccumulator implements MessageAccumulator {
    private boolean m_hasErrors = false;

    public void addMessage(MessageToUser msg) {
        // Once set, the flag stays true, and later non-error messages cannot clear it.
        if (msg.isErrorMessage())
            m_hasErrors = true;
    }

    public boolean hasErrors() {
        return m_hasErrors;
    }
    
    public boolean isSuccess() {
        return !m_hasErrors;
    }
}
