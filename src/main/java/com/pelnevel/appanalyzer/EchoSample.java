/*
 * Flattens one Echo into a report record for a session: RTT, sequence number, send and receive
 * times relative to the session's monotonic start, server timestamps, network types, and an IP
 * address passed through Util.obscureIP. The constructor fills a new sample, while setValues
 * refills an existing one from a Session. Both mark the sample for reporting and tag it as probe
 * or independent by the echo's runtime class.
 */
package com.pelnevel.appanalyzer;

class EchoSample implements  Report {
    int sessionNumber;
    long sessionStartedWallClock;
    int installationNumber;
    long rtt;
    long seq;
    long sentAt;
    long receivedAt;
    long srvReceiveTimestamp;
    int serverProcessingOffset;
    int sentNetworkType;
    int receivedNetworkType;
    int sentState;
    String ipAddress;
    String type;
    boolean report;

    private static final String TYPE_PROBE_CLIENT = "probe";
    private static final String TYPE_INDEPENDENT = "independent";

    EchoSample(Session session, Echo echo) {
        // Delegates to the full constructor with the session's installation number, session number
        // and both start times.
        this(session.getInstallationNumber(), session.sessionNumber, session.startedWallclock, session.startedMonotonic, echo);
    }

    EchoSample(int installationNumber, int sessionNumber, long sessionStartedWallClock, long sessionStartedMonotonic, Echo echo) {
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.sessionStartedWallClock = sessionStartedWallClock;

        this.rtt = echo.rtt();
        this.seq = echo.seq;
        // Example: an echo sent at monotonic 9000 in a session that started at 8000 stores 1000,
        // in the echo's own units.
        this.sentAt = echo.sentAt - sessionStartedMonotonic;
        // echo.evalue is dereferenced, so the echo must carry an evalue by this point.
        this.srvReceiveTimestamp = echo.evalue.srvReceiveTimestamp;
        this.receivedAt = echo.receivedAt - sessionStartedMonotonic;
        this.ipAddress = Util.obscureIP(echo.evalue.ipaddr);
        this.sentNetworkType = echo.sentNetworkType;
        this.receivedNetworkType = echo.receivedNetworkType;
        this.serverProcessingOffset = echo.evalue.srvProcessingOffset;

        // In the constructor, only ProbeClient echoes supply a sending state; others get -1.
        if (echo instanceof ProbeClient.Echo) {
            this.sentState = ((ProbeClient.Echo)echo).state;
            this.type = TYPE_PROBE_CLIENT;
        } else {
            this.sentState = (-1);
            this.type = TYPE_INDEPENDENT;
        }
        report = true;
    }

    void setValues(Session session, Echo echo) {
        installationNumber = session.getInstallationNumber();
        sessionNumber = session.sessionNumber;
        sessionStartedWallClock = session.startedWallclock;

        rtt = echo.rtt();
        seq = echo.seq;
        sentAt = echo.sentAt - session.startedMonotonic;
        srvReceiveTimestamp = echo.evalue.srvReceiveTimestamp;
        receivedAt = echo.receivedAt - session.startedMonotonic;
        ipAddress = Util.obscureIP(echo.evalue.ipaddr);
        sentNetworkType = echo.sentNetworkType;
        receivedNetworkType = echo.receivedNetworkType;
        serverProcessingOffset = echo.evalue.srvProcessingOffset;
        // Unlike the constructor, setValues copies echo.state for every echo type instead of using
        // -1 for independent echoes.
        sentState = echo.state;

        if (echo instanceof ProbeClient.Echo) {
            this.type = TYPE_PROBE_CLIENT;
        } else {
            this.type = TYPE_INDEPENDENT;
        }
        report = true;
    }

    @Override
    public String toString() {
        return "EchoSample{" +
                "sessionNumber=" + sessionNumber +
                ", sessionStartedWallClock=" + sessionStartedWallClock +
                ", installationNumber=" + installationNumber +
                ", rtt=" + rtt +
                ", seq=" + seq +
                ", sentAt=" + sentAt +
                ", receivedAt=" + receivedAt +
                ", srvReceiveTimestamp=" + srvReceiveTimestamp +
                ", serverProcessingOffset=" + serverProcessingOffset +
                ", sentNetworkType=" + sentNetworkType +
                ", receivedNetworkType=" + receivedNetworkType +
                ", sentState=" + sentState +
                ", ipAddress='" + ipAddress + '\'' +
                ", type='" + type + '\'' +
                ", report=" + report +
                '}';
    }

    @Override
    public String getType() {
        return "echo_sample";
    }
}
