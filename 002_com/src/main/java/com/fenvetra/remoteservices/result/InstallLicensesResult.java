/*
 * Result wrapping a raw Vector of per-agent results. The Vector is stored by reference, so later
 * changes the caller makes to it show through getAgentResults. Only the Vector constructor sets
 * error code 0.
 */
package com.fenvetra.remoteservices.result;

import com.fenvetra.remoteservices.Result;

import java.util.Vector;

public class InstallLicensesResult extends Result
{
    private Vector m_agentResults;

    public InstallLicensesResult() {
    }

    public InstallLicensesResult(Vector agentResults) {
        setAgentResults(agentResults);
        setErrorCode(0);
    }

    public Vector getAgentResults() {
        return m_agentResults;
    }

    public void setAgentResults(Vector agentResults) {
        m_agentResults = agentResults;
    }
}
