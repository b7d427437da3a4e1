// Stand-in for the RMBT speed-test client library (at.rtr.rmbt.client), which no registry here
// serves. Holds only what com.pelnevel.speedtest.SpeedTest uses.
package at.rtr.rmbt.client;

import at.rtr.rmbt.client.helper.TestStatus;
import at.rtr.rmbt.client.v2.task.result.QoSResultCollector;

/**
 * Events of one test. RMBTClient.runTest calls them on its own thread; onTestCompleted and
 * onQoSTestCompleted are never called by the client (SpeedTest calls onTestCompleted itself, and
 * there is no QoS test).
 */
public interface RMBTClientCallback {
    /** Once, when runTest starts. testDuration is each transfer phase's planned length in ms. */
    void onClientReady(String serverName, String testUuid, String openTestUuid, long sn, int testDuration);

    /** During download and upload, at most every 250 ms and once at each phase's end. */
    void onSpeedDataChanged(int threadIndex, long phaseBytes, long phaseDuration, boolean upload);

    /** After each ping: round trip seen by the client and by the server, in ns. */
    void onPingDataChanged(long nanos, long nanosServer, long pingIndex);

    void onTestCompleted(TotalTestResult result, boolean fullTest);

    /** Each time the status changes. */
    void onTestStatusUpdate(TestStatus testStatus);

    void onQoSTestCompleted(QoSResultCollector qoSResultCollector);
}
