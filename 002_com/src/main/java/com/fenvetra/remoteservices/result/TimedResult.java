/*
 * Pairs a Result with wall-clock start and end times in milliseconds from
 * System.currentTimeMillis; call markStart, then markEnd, and read the difference.
 */
package com.fenvetra.remoteservices.result;

import com.fenvetra.remoteservices.Result;

public class TimedResult
{
    private long m_startTime;
    private long m_endTime;
    private Result m_result;

    public void markStart() {
        setStartTime(System.currentTimeMillis());
    }

    public void markEnd() {
        setEndTime(System.currentTimeMillis());
    }

    public long getEndTime() {
        return m_endTime;
    }

    public void setEndTime(long endTime) {
        m_endTime = endTime;
    }

    public long getStartTime() {
        return m_startTime;
    }

    public void setStartTime(long startTime) {
        m_startTime = startTime;
    }

    /**
     * No ordering is checked: if markEnd was never called, the end time is 0, so a start of 5000
     * gives 0 - 5000 = -5000.
     */
    public long getElapsedTime() {
        return getEndTime() - getStartTime();
    }

    public Result getResult() {
        return m_result;
    }

    public void setResult(Result result) {
        m_result = result;
    }
}
