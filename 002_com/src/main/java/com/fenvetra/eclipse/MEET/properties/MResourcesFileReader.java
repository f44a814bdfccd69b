package com.fenvetra.eclipse.MEET.properties;

import com.fenvetra.mexpr.MExpr;

/**
 * Describes a client who's interested in getting stuff
 * back from a MResourcesFile
 */
public interface MResourcesFileReader {
    /**
     * Called when an unknown contribution is found
     * in the resources file.
     */
    void putContributorUnknown(String key, MExpr list);

    /**
     * Returns true if there were some kind of fatal
     * error in the reading process, in which case 
     * we'll lose this reader.
     */
    boolean returnError();
}
