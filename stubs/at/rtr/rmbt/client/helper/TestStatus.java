// Stand-in for the RMBT speed-test client library (at.rtr.rmbt.client), which no registry here
// serves. Holds only what com.pelnevel.speedtest.SpeedTest uses.
package at.rtr.rmbt.client.helper;

/**
 * Phases of a test, in the order RMBTClient.runTest goes through them. WAIT and QOS_TEST_RUNNING
 * are never entered. A failed or aborted test ends in ERROR, a finished one in END.
 */
public enum TestStatus {
    INIT, PING, DOWN, INIT_UP, WAIT, UP, QOS_TEST_RUNNING, ERROR, SPEEDTEST_END, END
}
