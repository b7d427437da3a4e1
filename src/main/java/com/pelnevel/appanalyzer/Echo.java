/*
 * Tracks one probe echo: the constructor stamps a monotonic send time in microseconds along with
 * sent counters, and received() later stores the reply value, receive counters and arrival time.
 * successful() and rtt() read the result.
 */
package com.pelnevel.appanalyzer;

public class Echo {
    /**
     * Boxed so that null means no reply has been recorded yet.
     */
    Long receivedAt;
    long sentAt;
    long seq;
    ProbeProtocolHandler.EchoValue evalue;
    long sntPacketCounter=0;
    long rcvPacketCounter=0;
    long sntByteCounter=0;
    long rcvByteCounter=0;
    int sentNetworkType;
    int receivedNetworkType;
    int state;

    Echo(long seq, int state, long sntPackets, long sntBytes) {
        this.seq = seq;
        this.state = state;
        this.evalue = null;
        this.sentNetworkType = -1;
        this.sentAt = Time.getMonotonicTimeInMicros();
        this.sntByteCounter = sntBytes;
        this.sntPacketCounter = sntPackets;

    }

    boolean isComparableTo(Echo e) {
        // True only when this echo's sent and received network types match and the other echo was
        // sent on the same type.
        return sentNetworkType == receivedNetworkType && e.sentNetworkType == sentNetworkType;
    }

    boolean successful() {
        return receivedAt != null;
    }

    void received(ProbeProtocolHandler.EchoValue evalue, long packets, long bytes) {
        this.receivedNetworkType = -1;
        this.rcvByteCounter = bytes;
        this.rcvPacketCounter = packets;
        this.evalue = evalue;
        receivedAt = evalue.receivedAt;
    }

    public int rtt() {
        // Unboxes receivedAt, so calling this before received() throws NullPointerException; the
        // difference is truncated to int.
        return (int) (receivedAt - sentAt);
    }

    int getNetworkType() {
        return sentNetworkType;
    }

    @Override
    public String toString() {
        return "Echo{" +
                "receivedAt=" + receivedAt +
                ", sentAt=" + sentAt +
                ", seq=" + seq +
                ", evalue=" + evalue +
                ", sntPacketCounter=" + sntPacketCounter +
                ", rcvPacketCounter=" + rcvPacketCounter +
                ", sntByteCounter=" + sntByteCounter +
                ", rcvByteCounter=" + rcvByteCounter +
                ", sentNetworkType=" + sentNetworkType +
                ", receivedNetworkType=" + receivedNetworkType +
                '}';
    }
    static volatile long seqCounter = 0;

}
