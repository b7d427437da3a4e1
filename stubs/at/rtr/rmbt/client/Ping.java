// Stand-in for the RMBT speed-test client library (at.rtr.rmbt.client), which no registry here
// serves. Holds only what com.pelnevel.speedtest.SpeedTest uses.
package at.rtr.rmbt.client;

/**
 * One ping round trip, in nanoseconds.
 */
public class Ping {
    /** Round trip measured by the client: PING sent to PONG received. */
    public final long client;
    /** Round trip measured by the server: PONG sent to the client's OK received. */
    public final long server;

    Ping(long client, long server) {
        this.client = client;
        this.server = server;
    }
}
