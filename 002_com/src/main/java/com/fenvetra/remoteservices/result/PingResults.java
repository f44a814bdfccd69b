/*
 * Result holding a raw Vector of ping results by reference; the Vector constructor sets error code
 * 0, while the no-arg constructor leaves the Vector null.
 */
package com.fenvetra.remoteservices.result;

import com.fenvetra.remoteservices.Result;

import java.util.Vector;

public class PingResults extends Result
{
    private Vector m_results;

    public PingResults() {
    }

    public PingResults(Vector results) {
        setResults(results);
        setErrorCode(0);
    }

    public Vector getResults() {
        return m_results;
    }

    public void setResults(Vector results) {
        m_results = results;
    }
}
