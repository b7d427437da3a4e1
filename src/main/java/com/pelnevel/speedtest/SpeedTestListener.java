/*
 * Callbacks that a SpeedTest reports to from background threads. SpeedTest calls the registration,
 * server-name, per-phase status, ping and completion methods. It never calls
 * onDownloadTestCompleted, onUploadTestCompleted or onPingTestCompleted.
 */
package com.pelnevel.speedtest;

public interface SpeedTestListener {
    /**
     * ping_shortest and ping_shortest_2 receive the client and server ping averages. On failure
     * every number is -1 and errorMessage is set. On success errorMessage is null.
     */
    void onTestCompleted(double ping_shortest, double ping_shortest_2, double download, double upload, long downloadedBytes, long uploadedBytes, String errorMessage);
    void onDownloadTestCompleted(long download);
    void onUploadTestCompleted(long upload);
    void onClientRegistered(String uuid);
    void onPingTestCompleted(long clientPing, long serverPing);
    /**
     *
     * @param currentDown bits per second
     * @param phaseProgress progress of down measurement phase
     * @param totalProgress progress of the entire measurement (0-1)
     */
    void onDownloadTestStatusUpdated(long currentDown, double phaseProgress, double totalProgress);
    void onUploadTestStatusUpdated(long currentUp, double phaseProgress, double totalProgress);
    void onPingTestStatusUpdated(double phaseProgress, double totalProgress);
    void onInitStatusUpdated(double phaseProgress, double totalProgress);
    void onPingUpdated(long client, long server);
    void onServerNameResolved(String serverName);
}
