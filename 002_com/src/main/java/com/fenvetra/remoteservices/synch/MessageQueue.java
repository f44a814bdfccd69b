package com.fenvetra.remoteservices.synch;

import java.util.LinkedList;

/**
 * A very simple thread-safe message queue.
 */

public class MessageQueue
{
    // ===============================================================
    // ==== Fields =====================================================
    // ===============================================================

    private LinkedList m_queue = new LinkedList() ;

    // ===============================================================
    // ==== Public =====================================================
    // ===============================================================

    public void post(Object msg)
    {
        // The list is also the monitor, so posting and notifying happen atomically with respect to
        // waiters.
        synchronized (m_queue)
        {
            m_queue.addLast(msg) ;
            //
            m_queue.notify() ;
        }
    }

    /**
     * Returns true if the queue currently has one or more messages
     * in it.
     */
    public boolean hasMessages()
    {
        boolean retval ;
        synchronized (m_queue)
        {
            retval = !m_queue.isEmpty() ;
        }
        return retval ;
    }

    /**
     * Removes the oldest message from the queue, or returns null if
     * there are no messages in the queue.
     */
    public Object retrieve()
    {
        Object retval ;
        synchronized (m_queue)
        {
            // Null means empty, so posting a null message cannot be told apart from an empty
            // queue.
            retval = m_queue.isEmpty() ? null : m_queue.removeFirst() ;
        }
        return retval ;
    }

    /**
     * Blocks the calling thread for about the specified number of
     * milliseconds, or until there is a message in the queue
     * (typically posted by another thread).
     */
    public void waitForMessages(long sleepTimeMillis)
    {
        synchronized (m_queue)
        {
            // It only waits when the queue is empty, so a message posted earlier is not missed. An
            // interrupt or a spurious wake-up can return early with no message.
            if (m_queue.isEmpty())
            {
                try {
                    // A timeout of 0 would mean wait indefinitely; the accumulator only passes
                    // positive values.
                    m_queue.wait(sleepTimeMillis) ;
                }
                catch (InterruptedException exn) {
                    System.out.println("MessageQueue waitForMessages was interrupted") ;
                }
            }
        }
    }
}
