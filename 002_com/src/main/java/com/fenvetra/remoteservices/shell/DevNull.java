package com.fenvetra.remoteservices.shell;

import com.fenvetra.remoteservices.io.IoHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Act as a "devnull" to dispense with unwanted results when
 * running a process via {@link Exec Exec}. This class
 * can consume and produce. It exists to make results be silently
 * discarded or do nothing that produces output.
 */
public class DevNull implements Consumer, Producer
{

    private Logger m_logger;
    private Object m_readyLock = new Object();
    private boolean m_resultReady = false;

    public DevNull()
    {
        m_logger = LoggerFactory.getLogger(getClass());
    }

    public void consume(InputStream src)
    {
        // The stream is drained on its own thread so the process never blocks on a full pipe.
        Thread thread = new Thread(new DevNullConsumer(src));
        thread.start();
    }

    public void setProcess(Process p)
    {
        // Don't need to know about the process; just discard results
        // or produce nothing.
    }

    class DevNullConsumer implements Runnable
    {

        private InputStream m_in;

        public DevNullConsumer(InputStream in)
        {
            m_in = in;
        }

        public void run()
        {
            BufferedReader rdr = IoHelper.createBufferedReader(m_in);
            try {
                String line = "";
                // Reads until end of stream and throws every line away.
                while (line != null) {
                    line = rdr.readLine();
                }
            }
            catch (IOException exn) {
                m_logger.error("Error reading input stream: " + exn, exn);
            }
            // Now that the result is ready, notify anybody waiting.
            synchronized (m_readyLock) {
                m_resultReady = true;
                m_readyLock.notifyAll();
            }
        }
    }

    public void waitForResult()
    {
        synchronized (m_readyLock) {
            // The ready flag is checked under the lock, so a result that finished before this call
            // returns at once instead of waiting.
            if (!m_resultReady) {
                try {
                    m_readyLock.wait();
                }
                catch (InterruptedException exn) {
                    m_logger.error("Thread was interrupted in waitForResult", exn);
                    // but we should accept the result anyway.
                }
            }
        }
    }

    public void produce(OutputStream dest)
    {
        // All we have to do is close the OutputStream immediately
        // to tell the process that there is no input.
        try {
            // Closing stdin right away gives the process end-of-input, so it cannot block waiting
            // for data.
            dest.close();
        }
        catch (IOException exn) {
            m_logger.debug("produce: Error while closing stream: " + exn, exn);
        }
    }
}
