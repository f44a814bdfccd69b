/*
 * Boolean flag whose get and set are synchronized on the instance, so a value written on one
 * thread is seen by a later get on another. The no-argument constructor starts it false, the other
 * at the given value.
 */
package com.fenvetra.remoteservices.synch;

public class SynchronizedBoolean
{
    // ===============================================================
    // ==== Fields =====================================================
    // ===============================================================

    private boolean m_value = false ;

    // ===============================================================
    // ==== Constructor ================================================
    // ===============================================================

    public SynchronizedBoolean()
    {
        // default to false
    }

    public SynchronizedBoolean(boolean value)
    {
        m_value = value ;
    }

    // ===============================================================
    // ==== Public =====================================================
    // ===============================================================

    public synchronized boolean get()
    {
        return m_value ;
    }

    /**
     * A plain overwrite with no compare-and-set, so a get followed by a set is not one atomic
     * step.
     */
    public synchronized void set(boolean value)
    {
        m_value = value ;
    }
}
