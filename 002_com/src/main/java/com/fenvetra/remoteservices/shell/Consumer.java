package com.fenvetra.remoteservices.shell;

import java.io.InputStream;

/**
 * Consumer is a small interface that defines how to
 * handle output streams coming from a process run
 * via {@link Exec Exec}.
 */
public interface Consumer
{
    /**
     * Accept an input stream coming from an
     * operating system process.
     * @param src the input stream from a {@link java.lang.Process Process}.
     */
    public void consume(InputStream src);

    /**
     * Wait until this instance is ready to deliver the results.
     */
    public void waitForResult();

    /**
     * Set the actual process which is producing the input
     * for this consumer.
     *
     * @param p The process.
     */
    public void setProcess(Process p);
}
