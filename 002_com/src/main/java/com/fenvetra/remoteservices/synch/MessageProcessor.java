/*
 * Callback contract for handling one posted message object; how the message is interpreted is up
 * to each implementation.
 */
package com.fenvetra.remoteservices.synch;

public interface MessageProcessor
{
    // ===============================================================
    // ==== Public =====================================================
    // ===============================================================

    /**
     * Process the message.
     */
    public void processMessage(Object msg) ;
}
