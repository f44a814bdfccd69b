/*
 * Pools java.util.Timer objects: acquire hands out the oldest free timer or creates a new one, and
 * release returns a timer to the free list only if it is recorded as in use. Both collections are
 * guarded by the pool's own monitor, so acquire and release may be called from different threads.
 */
package com.fenvetra.remoteservices.synch;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;

/**
 * A simple pool of reusable timers.
 */

public class TimerPool
{
    // ===============================================================
    // ==== Fields =====================================================
    // ===============================================================

    private LinkedList m_free = new LinkedList() ;
    private HashSet m_inUse = new HashSet() ;

    // ===============================================================
    // ==== Public =====================================================
    // ===============================================================

    public Timer acquire(boolean daemon)
    {
        Timer retval = null ;
        synchronized(this)
        {
            int numFree = m_free.size() ;
            if (numFree>0)
            {
                // A reused timer keeps the daemon setting it was created with; the daemon argument
                // only applies when a new Timer is built.
                retval = (Timer) m_free.removeFirst() ;
            }
            else
            {
                retval = new Timer(daemon) ;
            }
            //
            if (retval != null)
            {
                m_inUse.add(retval) ;
            }
        }
        return retval ;
    }

    public void release(Timer timer)
    {
        if (timer==null)
        {
            return ;
        }
        //
        synchronized(this)
        {
            // A timer not obtained from acquire, or released a second time, is ignored, so the
            // free list gets each acquired timer at most once.
            if (m_inUse.contains(timer))
            {
                m_inUse.remove(timer) ;
                // Added at the tail while acquire takes from the head, so free timers are reused
                // in first-released order.
                m_free.add(timer) ;
            }
            // else the timer is probably already being used for some
            // other task.
        }
    }
}
