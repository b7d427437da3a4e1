/*
 * Callbacks for an Echo being sent and an Echo being received.
 */
package com.pelnevel.appanalyzer;

public interface IndependentEchoListener {
    void onEchoSent(Echo echo);
    void onEchoReceived(Echo echo);
}
