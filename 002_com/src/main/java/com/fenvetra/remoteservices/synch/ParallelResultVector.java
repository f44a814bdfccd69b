package com.fenvetra.remoteservices.synch;

import java.util.Vector;

/**
 * Collects worker results in a Vector, filled on the thread that calls waitForResultsOrTimeout.
 */
public class ParallelResultVector
{
    // ===============================================================
    // ==== Fields =====================================================
    // ===============================================================

    private ParallelResultAccumulator m_acc ;
    private Vector m_results = new Vector() ;

    // ===============================================================
    // ==== Constructors ===============================================
    // ===============================================================

    public ParallelResultVector(int numWorkers, long timeoutMillis)
    {
        // Timing starts at construction, so time spent before waiting counts against the timeout.
        this(numWorkers, System.currentTimeMillis(), timeoutMillis) ;
    }

    /**
     * @param startTimeMillis the start time to use when computing
     *     when to time out.  Typically is just the system time
     *     at the time the vector was created, but in some cases
     *     the caller may set the startTimeMillis value to allow
     *     other work to be attributed to the timeout.
     * @param timeoutMillis the number of milliseconds to use for
     *     the timeout
     */
    public ParallelResultVector(int numWorkers, long startTimeMillis, long timeoutMillis)
    {
        m_acc = new ParallelResultAccumulator(
            numWorkers, startTimeMillis, timeoutMillis, new ParallelResultVectorMessageProcessor()) ;
    }

    class ParallelResultVectorMessageProcessor implements MessageProcessor
    {
        public void processMessage(Object message)
        {
            // Vector.add is synchronized; results arrive in posting order.
            m_results.add(message) ;
        }
    }
    // class ParallelResultVectorMessageProcessor

    /** This may be invoked from the main thread as a convenience */
    public ParallelResultAccumulator getAccumulator()
    {
        return m_acc ;
    }

    /** This should only be invoked from one thread? */
    public Vector getResults()
    {
        // The live Vector is returned, not a copy; read it after waiting has finished.
        return m_results ;
    }

}
