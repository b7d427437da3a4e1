/*
 * Callbacks marking a session's start and end, with its success flag.
 */
package com.pelnevel.appanalyzer;

public interface InternalListener {
    void onSessionStart(Session session);
    void onSessionEnd(Session session, boolean successful);
}
