/*
 * Collects an input stream into a String on a background thread. consume stores the stream and
 * starts a thread running StringConsumerBody, which reads the whole stream through IoHelper,
 * stores the text under m_resultLock, then sets m_resultReady and wakes waiters under m_readyLock.
 * Callers call waitForResult before getResult. If waitForResult is called before consume, it
 * blocks until a reader thread finishes. On a read error the result stays null, but the ready flag
 * is still set, so waiters are released and getResult returns null.
 */
package com.fenvetra.remoteservices.shell;

import com.fenvetra.remoteservices.io.IoHelper;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ===============================================================
// ==== StringConsumer =============================================
// ===============================================================

/**
 * An Consumer which accumulates data into a String.
 */

public class StringConsumer implements Consumer
{
    // ===============================================================
    // ==== Fields =====================================================
    // ===============================================================

    private Logger m_logger = LoggerFactory.getLogger(getClass()) ;
    private InputStream m_in;
    //
    private Object m_resultLock = new Object() ;
    private String m_result ;
    //
    private Object m_readyLock = new Object() ;
    private boolean m_resultReady = false ;

    // ===============================================================
    // ==== Consumer Interface =======================================
    // ===============================================================

    public void consume(InputStream src)
    {
        // Assigned before the thread starts; Thread.start makes this write visible to the body's
        // read of m_in.
        m_in = src ;
        //
        Thread thread = new Thread(new StringConsumerBody()) ;
        thread.start() ;
    }

    public void setProcess(Process p)
    {
        // Nothing to do.
    }

    // ===============================================================
    // ==== Specific ===================================================
    // ===============================================================

    /**
     * Returns the data accumulated from the InputStream
     */
    public String getResult()
    {
        String result ;
        synchronized(m_resultLock)
        {
            // Null until the reader thread has stored the text, and stays null if the read failed.
            result = m_result ;
        }
        return result ;
    }

    // ===============================================================
    // ==== StringConsumerBody =========================================
    // ===============================================================

    class StringConsumerBody implements Runnable
    {
        // ===============================================================
        // ==== Runnable Interface =========================================
        // ===============================================================

        public void run()
        {
            String result = null ;
            try {
                // Load the input into a string
                result = IoHelper.loadInputStreamAsString(m_in) ;
                //
                synchronized(m_resultLock)
                {
                    m_result = result ;
                }
            }
            catch (IOException ioexn) {
                // No rethrow: the error is logged and control falls through to the ready signal so
                // waiters are not left blocked.
                m_logger.error("Error reading stream: " + ioexn, ioexn) ;
            }
            //
            // Signal that the result is ready.
            synchronized(m_readyLock)
            {
                m_resultReady = true ;
                // notifyAll rather than notify so every thread blocked in waitForResult wakes, not
                // just one.
                m_readyLock.notifyAll() ;
            }
        }

    }
    // class StringConsumerBody

    public void waitForResult()
    {
        synchronized(m_readyLock)
        {
            // When the flag is already set this returns at once, so calling after the read has
            // finished does not block.
            if (!m_resultReady)
            {
                try {
                    m_readyLock.wait() ;
                }
                catch (InterruptedException exn) {
                    // An interrupt ends the wait early; the method then returns even though the
                    // result may not be ready yet.
                    m_logger.error("Thread was interrupted in waitForResult", exn) ;
                }
            }
        }
    }


    /**
     * Non-blocking check of the ready flag, for polling instead of waiting.
     */
    public boolean isResultReady()
    {
        boolean isReady ;
        synchronized(m_resultLock)
        {
            isReady = m_resultReady ;
        }
        return isReady ;
    }

    // ===============================================================
    // ==== Object Interface ===========================================
    // ===============================================================

    public String toString()
    {
        // Returns null until the reader thread has stored a result.
        return getResult() ;
    }
}
