package com.fenvetra.remoteservices.synch;

/**
 * Interface for tracking the return values on multiple threads which 
 * are returning or posting results independently from each other.
 *
 * Workers {@link #post} their results, and
 *  {@link #waitForResultsOrTimeout} is used to 
 *  wait for the results.
 */

public class ParallelResultAccumulator
{
    // ===============================================================
    // ==== Fields =====================================================
    // ===============================================================

    private int m_numWorkers ;
    private MessageQueue m_msgQueue = new MessageQueue() ;
    private SynchronizedBoolean m_canAddResult = new SynchronizedBoolean(true) ;
    private long m_startTime ;
    private long m_timeoutTimestamp ;
    private MessageProcessor m_msgProcessor ;

    // ===============================================================
    // ==== Constructors ===============================================
    // ===============================================================

    /**
     * Constructs a ParallelResultAccumulator which can 
     * accumulate results from the specified number of workers.
     */
    public ParallelResultAccumulator(int numWorkers, long startTime, long timeoutMillis,
                                        MessageProcessor msgProcessor)
    {
        m_numWorkers = numWorkers ;
        m_startTime = startTime ;
        // Absolute deadline; for example, a start time of 1000 with a timeout of 500 gives a
        // deadline of 1500 ms.
        m_timeoutTimestamp = m_startTime + timeoutMillis ;
        m_msgProcessor = msgProcessor ;
    }

    // ===============================================================
    // ==== Public =====================================================
    // ===============================================================

    /** 
     * Post a message from a worker thread which returns a
     * result; the posting can be on the same thread as the one on
     * which this ParallelResultAccumulator was constructed, or on 
     * a different one.  Once {@link #waitForResultsOrTimeout} has
     * timed out, further messages are rejected and false is returned.
     */
    public boolean post(Object message)
    {
        // A post that starts just before the flag is cleared can still enqueue. The waiter drains
        // such late messages after the timeout.
        boolean canAddResult = m_canAddResult.get() ;
        if (canAddResult)
        {
            m_msgQueue.post(message) ;
        }
        return canAddResult ;
    }

    /**
     * Blocks the calling thread (typically the one which constructed 
     * this ParallelResultAccumulator - although that isn't strictly 
     * required) until all posting threads have posted a message, or 
     * until a timeout has occurred.
     */
    public void waitForResultsOrTimeout()
    {
        // Counts messages rather than distinct workers, so one worker posting twice counts twice.
        int numResult = 0 ;
        boolean weDoHaveTimeToWait = true; 
        while (numResult < m_numWorkers)
        {
            if (weDoHaveTimeToWait)
            {
                long now = System.currentTimeMillis() ;
                long sleepAmount = m_timeoutTimestamp-now ;
                // Once the deadline passes, new posts are refused, and the loop only drains what
                // is already queued.
                if (sleepAmount <= 0)
                {
                    // We've already timed out, so we won't add any further results.
                    //
                    m_canAddResult.set(false) ;
                    weDoHaveTimeToWait = false ;
                }
                else
                {
                    m_msgQueue.waitForMessages(sleepAmount) ;
                    //
                    // Note for this point forward, we might not actually have
                    // a message to process, so we can't just unconditionally
                    // process one.
                }
            }
            // The message is processed on the waiting thread, not the posting one.
            if (m_msgQueue.hasMessages())
            {
                Object msg = m_msgQueue.retrieve() ;
                numResult++ ;
                m_msgProcessor.processMessage(msg) ;
            }
            else if (!weDoHaveTimeToWait)
            {
                // We have timed out and all queued messages have been
                // processed, so stop waiting.
                break ;
            }
        }
    }
}
