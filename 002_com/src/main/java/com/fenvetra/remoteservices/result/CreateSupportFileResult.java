/*
 * Result carrying the name of a created support file; the filename constructor also sets error
 * code 0, while the no-arg constructor leaves the inherited state untouched.
 */
package com.fenvetra.remoteservices.result;

import com.fenvetra.remoteservices.Result;

public class CreateSupportFileResult extends Result
{

    private String m_filename;

    public CreateSupportFileResult() {

    }

    public CreateSupportFileResult(String filename) {
        setFilename(filename);
        setErrorCode(0);
    }

    public String getFilename() {
        return m_filename;
    }

    public void setFilename(String filename) {
        m_filename = filename;
    }
}
