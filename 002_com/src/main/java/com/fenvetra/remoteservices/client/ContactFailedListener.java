package com.fenvetra.remoteservices.client;

/*
 * Registered by client, listener notified if contact to remote services
 * some how fails, "asynchronous" contact failure between main work
 * effected by client
 *
 */
public interface ContactFailedListener {
    /*
     * Client is informed that contact to remote services agent has failed.
     *
     * @param agent id of remote services agent that contact failed to.
     */
    void contactFailed(String agent);
}
