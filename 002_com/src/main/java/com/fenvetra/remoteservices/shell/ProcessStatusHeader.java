/*
 * Splits a ps header line into column names and maps each name, lower-cased, to its position, so a
 * record parser can find a column by heading regardless of case. The trimmed line is kept for
 * getLine and toString.
 */
package com.fenvetra.remoteservices.shell;

import java.util.HashMap;

/**
 * Used by TopLikeCommand to parse the header line of the output from PS.
 */

// ===============================================================
// ==== ProcessStatusHeader ========================================
// ===============================================================

class ProcessStatusHeader
{
    // ===============================================================
    // ==== Fields =====================================================
    // ===============================================================

    private String m_line ;
    private String [] m_fields ;
    private HashMap /*< String => Integer >*/ m_nameMap = new HashMap() ;

    // ===============================================================
    // ==== Constructors ===============================================
    // ===============================================================

    public ProcessStatusHeader(String line)
    {
        m_line = line.trim() ;
        // Trimming first means the whitespace split yields no empty leading field; e.g. "  USER
        // PID STAT" gives [USER, PID, STAT]. An empty line gives a single empty field.
        m_fields = m_line.split("[\\s]+") ;
        //
        for (int i=0; i<m_fields.length; i++)
        {
            String key = m_fields[i].toLowerCase() ;
            // If a heading appears twice, the later index overwrites the earlier one in the map.
            m_nameMap.put(key, new Integer(i)) ;
        }
    }

    // ===============================================================
    // ==== Public =====================================================
    // ===============================================================

    public String getLine()
    {
        return m_line ;
    }

    public String toString()
    {
        return getLine() ;
    }

    /**
     * Return the index (i.e., column number) of the named column.
     * Return -1 if the column is unknown.
     */
    public int columnIndex(String heading)
    {
        // Stays -1 when the map has no entry; e.g. with header "USER PID STAT", both "stat" and
        // "STAT" give 2.
        int retval = -1 ;
        //
        String key = heading.toLowerCase() ;
        Object entry = m_nameMap.get(key) ;
        if (entry instanceof Integer)
        {
            Integer intObj = (Integer) entry ;
            retval = intObj.intValue() ;
        }
        //
        return retval ;
    }
}
