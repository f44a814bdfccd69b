/*
 * Result describing a license installation: the agent URL and host name, whether a mathpass file
 * was created and its path, and how many lines were added and how many were duplicates. The full
 * constructor fills every field through its setters and then sets error code 0. The no-arg
 * constructor leaves the fields at Java defaults (null, false, 0) for the setters to fill later.
 */
package com.fenvetra.remoteservices.result;

import com.fenvetra.remoteservices.Result;

public class InstallLicenseResult extends Result
{

    private String m_agentUrl;
    private String m_hostname;
    private boolean m_mathpassFileCreated;
    private String m_mathpassFilePath;
    /**
     * Both counts are stored as given; nothing checks that they are non-negative or relates one to
     * the other.
     */
    private int m_numLinesAdded;
    private int m_numDuplicateLines;

    public InstallLicenseResult() {

    }

    public InstallLicenseResult(String agentUrl,
            String hostname,
            boolean mathpassFileCreated,
            String mathpassFilePath,
            int numLinesAdded,
            int numDuplicateLines)
    {
        setAgentUrl(agentUrl);
        setHostname(hostname);
        setMathpassFileCreated(mathpassFileCreated);
        setMathpassFilePath(mathpassFilePath);
        setNumLinesAdded(numLinesAdded);
        setNumDuplicateLines(numDuplicateLines);
        // Error code 0 is set no matter what values were passed, even when no lines were added.
        setErrorCode(0);
    }

    public String getAgentUrl() {
        return m_agentUrl;
    }

    public void setAgentUrl(String agentUrl) {
        m_agentUrl = agentUrl;
    }

    public String getHostname() {
        return m_hostname;
    }

    public void setHostname(String hostname) {
        m_hostname = hostname;
    }

    public boolean isMathpassFileCreated() {
        return m_mathpassFileCreated;
    }

    public void setMathpassFileCreated(boolean mathpassFileCreated) {
        m_mathpassFileCreated = mathpassFileCreated;
    }

    public String getMathpassFilePath() {
        return m_mathpassFilePath;
    }

    public void setMathpassFilePath(String mathpassFilePath) {
        m_mathpassFilePath = mathpassFilePath;
    }

    public int getNumDuplicateLines() {
        return m_numDuplicateLines;
    }

    public void setNumDuplicateLines(int numDuplicateLines) {
        m_numDuplicateLines = numDuplicateLines;
    }

    public int getNumLinesAdded() {
        return m_numLinesAdded;
    }

    public void setNumLinesAdded(int numLinesAdded) {
        m_numLinesAdded = numLinesAdded;
    }
}
