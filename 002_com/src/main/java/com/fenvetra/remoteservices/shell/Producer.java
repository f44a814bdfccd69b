package com.fenvetra.remoteservices.shell;

import java.io.OutputStream;

// ===============================================================
// ==== Producer ===================================================
// ===============================================================

/**
 * The unit of processing in a pipeline consists of producing data, 
 * consuming data, and filtering data.  The data can be anything,
 * although in practice it will usually be strings or other serializable
 * data.  This interface deals with the producer part.
 *
 * A producer -- which doesn't necessarily have wait for data on an input 
 * stream first -- writes output into the provided output stream.
 */

public interface Producer
{
    /**
     * Writes all produced data into out; whether out is closed afterwards is up to the
     * implementation.
     */
    public void produce(OutputStream out) ;
}
