/*
 * Parses one ps output line into user, pid and status, using a ProcessStatusHeader to locate the
 * STAT column. User and pid are taken by position from the first two whitespace-separated fields,
 * while status is found by heading index, so a line missing its STAT column still gets a user and
 * pid.
 */
package com.fenvetra.remoteservices.shell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ===============================================================
// ==== ProcessStatusRecord ========================================
// ===============================================================

class ProcessStatusRecord
{
    // ===============================================================
    // ==== Fields =====================================================
    // ===============================================================

    private Logger m_logger = LoggerFactory.getLogger(getClass()) ;
    //
    public ProcessStatusHeader m_headers ;
	public String m_line ;
	public String m_user ;
	public Integer m_pid ;
    public String m_status = "" ;

    // ===============================================================
    // ==== Constructors ===============================================
    // ===============================================================

    /**
     * Each line consists of whitespace-separated columns. Each column is 
     * labeled in one of the Header entries.  The number of columns may vary
     * (e.g. it depends on the length of the name of the user running each 
     * process.)
     */
    public ProcessStatusRecord(ProcessStatusHeader headers, String line)
    {
        m_headers = headers ;
        line = line.trim() ;
        String [] fields = line.split("[\\s]+") ;
		// split never returns null here; a line with fewer than two fields leaves m_line, m_user
		// and m_pid null and m_status empty, so toString then returns null.
		if (fields != null && fields.length >= 2)
        {
			m_line = line ;
			m_user = fields [0] ;
			// m_pid is null when the second field is not a decimal integer, for example when the
			// header line itself is parsed as a record.
			m_pid = parseInt(fields [1]) ;

            int statusIdx = m_headers.columnIndex("STAT") ;
            // Yields "" when the header has no STAT column or this line is shorter than that
            // index; e.g. fields [root, 1, Ss] with STAT at index 2 give "Ss".
            m_status = statusIdx < 0 || statusIdx >= fields.length ? "" : fields[statusIdx].trim() ;
		}
    }

    // ===============================================================
    // ==== Public =====================================================
    // ===============================================================

    public String toString()
    {
		return m_line;
	}

    /**
     * Returns null instead of throwing; the failure is only logged at debug level.
     */
    public Integer parseInt(String text)
    {
		Integer iObj = null ;
		//
		try {
			iObj = Integer.valueOf(text) ;
		}
		catch (NumberFormatException nfexn) {
			m_logger.debug("Error parsing integer from \"" +
							text + "\": " + nfexn, nfexn) ;
		}
		//
		return iObj ;
	}
}
