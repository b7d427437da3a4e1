package com.pelnevel.appanalyzer;

/**
 *Interface to listen for new sessions.
 */
public interface SessionListener
{
    /**
     * A new session has been created
     * @param id session id
     * @param timestamp session creation time
     */
    void onSessionCreated(int id, long timestamp);
}
