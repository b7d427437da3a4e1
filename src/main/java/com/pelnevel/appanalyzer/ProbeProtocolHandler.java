/*
 * Encodes and decodes the UDP datagrams of the probe protocol, in which the first byte is a
 * message type. processIncoming reads that byte, checks the datagram length expected for that
 * type, and passes the rest to a parser for the type. The parser returns an EchoValue, ProbeValue
 * or RequestResponse; an echo request is instead answered at once and yields whether the reply was
 * sent. Malformed or unknown datagrams yield INVALID, so callers must check the runtime type of
 * the result. The message methods build outgoing requests and replies, with multi-byte fields in
 * ByteBuffer's default big-endian order.
 */
package com.pelnevel.appanalyzer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Class that processes incoming valid packets and processes them according to the monitoring
 * protocol. Also contains methods to send certain types of packets.
 */
class ProbeProtocolHandler {

    private static final String TAG = "ProbeProtocolHandler";

    /**
     * Message type codes, carried in the first byte of every datagram. The denial reasons
     * CAPACITYFULL and BADINTERVAL are a separate set of values, read from the byte after the
     * type.
     */
    static final int PROBE = 2;
    static final int REQUESTECHO = 5;
    static final int ECHOREPLY = 6;
    static final int REQUESTPROBEV2 = 7;

    static final int INVALID = -1;

    static final int REQUESTGRANTEDV2 = 8; // Followed by 32 bit uint to indicate timeout to keep alive
    static final int REQUESTGRANTED = 4; // Followed by 32 bit uint to indicate timeout to keep alive
    static final int REQUESTPROBE = 1;
    static final int REQUESTDENIED = 3; // Followed by one byte indicating reason
    static final int CAPACITYFULL = 1;
    static final int BADINTERVAL = 2;

    /**
     * Masks with 0xff, so a byte 0xC8 reads as 200 instead of -56.
     */
    static short getUnsignedByte(ByteBuffer bb) {
        return ((short) (bb.get() & 0xff));
    }

    static void putUnsignedByte(ByteBuffer bb, int value) {
        bb.put((byte) (value & 0xff));
    }

    static short getUnsignedByte(ByteBuffer bb, int offset) {
        return ((short) (bb.get(offset) & 0xff));
    }

    static void putUnsignedByte(ByteBuffer bb, int offset, int value) {
        bb.put(offset, (byte) (value & 0xff));
    }

    /**
     * Masks with 0xffff, so 0xFFFF reads as 65535 instead of -1.
     */
    static int getUnsignedShort(ByteBuffer bb) {
        return (bb.getShort() & 0xffff);
    }

    /**
     * Keeps only the low 16 bits, so 70000 is written as 4464.
     */
    static void putUnsignedShort(ByteBuffer bb, int value) {
        bb.putShort((short) (value & 0xffff));
    }

    static int getUnsignedShort(ByteBuffer bb, int offset) {
        return (bb.getShort(offset) & 0xffff);
    }

    static void putUnsignedShort(ByteBuffer bb, int offset, int value) {
        bb.putShort(offset, (short) (value & 0xffff));
    }

    /**
     * Widens to long before masking, so 0xFFFFFFFF reads as 4294967295 instead of -1.
     */
    static long getUnsignedInt(ByteBuffer bb) {
        return ((long) bb.getInt() & 0xffffffffL);
    }

    /**
     * Keeps only the low 32 bits, so 2^32 + 5 is written as 5.
     */
    static void putUnsignedInt(ByteBuffer bb, long value) {
        bb.putInt((int) (value & 0xffffffffL));
    }

    static long getUnsignedInt(ByteBuffer bb, int offset) {
        return ((long) bb.getInt(offset) & 0xffffffffL);
    }

    static void putUnsignedInt(ByteBuffer bb, int offset, long value) {
        bb.putInt(offset, (int) (value & 0xffffffffL));
    }

    static Object processIncoming(DatagramSocket s, DatagramPacket p) {
        final int len = p.getLength();
        // Limiting the buffer to the received length makes a read past the datagram's end throw
        // instead of returning bytes beyond it.
        final ByteBuffer bb = ByteBuffer.wrap(p.getData(), 0, len);

        // Consumes the type byte, so each parser starts at the first field after it.
        switch (getUnsignedByte(bb)) {

            case PROBE:
                // 13 = type 1 + sequence 4 + send timestamp 8. Longer probes carry padding, which
                // is counted in totalSize but never read.
                if (len < 13) {
                    return INVALID;
                }
                return processProbe(s, bb);
            case REQUESTDENIED:
                // 10 = type 1 + reason 1 + timestamp 8.
                if (len != 10) {
                    return INVALID;
                }
                return processRequestDenied(s, bb);
            case REQUESTGRANTED:
                // 13 = type 1 + timeout 4 + timestamp 8.
                if (len != 13) {
                    return INVALID;
                }
                return processRequestGranted(s, bb, len);
            case REQUESTECHO:
                // 7 = type 1 + sequence 4 + echo value 2; only the sequence is read.
                if (len < 7) {
                    return INVALID;
                }
                return processRequestEcho(s, bb);
            case ECHOREPLY:
                // 15 = type 1 + sequence 4 + timestamp 8 + offset 2. A 27-byte reply also carries
                // an IPv4 address and a UTC timestamp.
                if (len < 15) {
                    return INVALID;
                }
                return processEchoReply(s, bb, len);
            case REQUESTGRANTEDV2:
                // 29 = the 13 bytes of a version 1 grant + sequence 4 + IPv4 address 4 + UTC
                // timestamp 8.
                if (len != 29) {
                    return INVALID;
                }
                return processRequestGranted(s, bb, len);

            default:
                Log.d(TAG, "INVALID");
                return INVALID;
        }

    }

    /**
     * Sends to the socket's connected peer, since the packet carries no address. The 7-byte header
     * is followed by bufferLength zero bytes that pad the echo to the requested size, and a failed
     * send is logged and returns false.
     */
    static boolean messageRequestEcho(DatagramSocket s, long seq, int echoValue, int bufferLength) {
        Log.d(TAG, "Request Echo 1");
        int overhead = 7;
        ByteBuffer b = ByteBuffer.allocate(bufferLength + overhead);
        ProbeProtocolHandler.putUnsignedByte(b, ProbeProtocolHandler.REQUESTECHO);
        ProbeProtocolHandler.putUnsignedInt(b, seq);
        ProbeProtocolHandler.putUnsignedShort(b, echoValue);
        try {
            s.send(new DatagramPacket(b.array(), bufferLength + overhead));
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Uses the same 7-byte header and zero padding but addresses the packet explicitly to server
     * and port.
     */
    static boolean messageRequestEcho(
            DatagramSocket s,
            InetAddress server,
            int port,
            long seq,
            int echoValue,
            int bufferLength
    ) {
        Log.d(TAG, "Request Echo 2");
        int overhead = 7;
        ByteBuffer b = ByteBuffer.allocate(bufferLength + overhead);
        ProbeProtocolHandler.putUnsignedByte(b, ProbeProtocolHandler.REQUESTECHO);
        ProbeProtocolHandler.putUnsignedInt(b, seq);
        ProbeProtocolHandler.putUnsignedShort(b, echoValue);
        try {
            s.send(new DatagramPacket(b.array(), bufferLength + overhead, server, port));
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    static boolean messageEchoReply(DatagramSocket s, long seq, long clientTimestamp) {
        Log.d(TAG, "Echo reply");
        // type (1) + seq (4) + timestamp (8) + processing offset (2)
        int overhead = 15;
        ByteBuffer b = ByteBuffer.allocate(overhead);
        ProbeProtocolHandler.putUnsignedByte(b, ECHOREPLY);
        ProbeProtocolHandler.putUnsignedInt(b, seq);
        b.putLong(clientTimestamp);
        // The offset is the gap between this time and clientTimestamp, cut to 16 bits.
        // processRequestEcho reads clientTimestamp just before calling, so the gap is normally
        // small; a gap above 65535 would wrap.
        long serverResponseTimestamp = Time.getMonotonicTimeInMicros();
        ProbeProtocolHandler.putUnsignedShort(b, (int) (serverResponseTimestamp - clientTimestamp));
        try {
            s.send(new DatagramPacket(b.array(), overhead));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 15 bytes = type 1 + TCP port 2 + packet size 2 + interval 2 + id 4 + timestamp 4. The
     * timestamp keeps only its low 32 bits, and a failed send returns false without logging.
     */
    static boolean messageRequestProbe(DatagramSocket s, int tcpPort, int psize, int interval, long id, long timestamp) {
        Log.d(TAG, "Request probe (Echo)");
        int overhead = 15;
        ByteBuffer b = ByteBuffer.allocate(overhead);
        ProbeProtocolHandler.putUnsignedByte(b, REQUESTPROBEV2);
        ProbeProtocolHandler.putUnsignedShort(b, tcpPort);
        ProbeProtocolHandler.putUnsignedShort(b, psize);
        ProbeProtocolHandler.putUnsignedShort(b, interval);
        ProbeProtocolHandler.putUnsignedInt(b, id);
        ProbeProtocolHandler.putUnsignedInt(b, timestamp);
        try {
            s.send(new DatagramPacket(b.array(), overhead));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Object processEchoReply(DatagramSocket s, ByteBuffer bb, int len) {
        EchoValue val = new EchoValue();
        // The time is taken before parsing so it stays as close as possible to arrival.
        val.receivedAt = Time.getMonotonicTimeInMicros();
        val.seq = ProbeProtocolHandler.getUnsignedInt(bb);
        val.srvReceiveTimestamp = bb.getLong();
        val.srvProcessingOffset = ProbeProtocolHandler.getUnsignedShort(bb);
        // Only the 27-byte form carries the IPv4 address and UTC timestamp. Any other length
        // leaves ipaddr null and srvUtcTimestamp 0.
        if (len == 27) {
            byte[] ipb = new byte[4];
            ipb[0] = bb.get();
            ipb[1] = bb.get();
            ipb[2] = bb.get();
            ipb[3] = bb.get();
            val.srvUtcTimestamp = bb.getLong();
            try {
                // getByAddress fails only for an address array of illegal length, which the fixed
                // 4 bytes rule out.
                InetAddress addr = InetAddress.getByAddress(ipb);
                val.ipaddr = addr.getHostAddress();
            } catch (UnknownHostException ignored) {
            }
        }
        return val;
    }

    /**
     * Answers the echo request immediately and returns the send result as a Boolean instead of a
     * parsed value.
     */
    private static Object processRequestEcho(DatagramSocket s, ByteBuffer bb) {
        Log.d(TAG, "Process request Echo");
        long seq = ProbeProtocolHandler.getUnsignedInt(bb);
        long clientTimestamp = Time.getMonotonicTimeInMicros();
        return messageEchoReply(s, seq, clientTimestamp);
    }

    private static Object processProbe(DatagramSocket s, ByteBuffer bb) {
        ProbeValue probe = new ProbeValue();
        probe.receivedAt = Time.getMonotonicTimeInMicros();
        probe.seq = ProbeProtocolHandler.getUnsignedInt(bb);
        probe.srvSendTimestamp = bb.getLong();
        // The limit equals the datagram length, so totalSize counts the header and any padding.
        probe.totalSize = bb.limit();
        return probe;
    }

    private static Object processRequestDenied(DatagramSocket s, ByteBuffer bb) {
        RequestResponse reqResp = new RequestResponse();
        reqResp.result = REQUESTDENIED;
        // Holds a reason code such as CAPACITYFULL or BADINTERVAL.
        reqResp.reason = ProbeProtocolHandler.getUnsignedByte(bb);
        reqResp.srvSendTimestamp = bb.getLong();
        return reqResp;

    }

    private static Object processRequestGranted(DatagramSocket s, ByteBuffer bb, int len) {
        RequestResponse reqResp = new RequestResponse();
        // Version 2 grants are also reported as REQUESTGRANTED; they differ only in the fields
        // read after the timestamp.
        reqResp.result = REQUESTGRANTED;
        reqResp.timeout = ProbeProtocolHandler.getUnsignedInt(bb);
        reqResp.srvSendTimestamp = bb.getLong();
        // seq stays null for a version 1 grant, which is why it is a boxed Long.
        if (len == 29) {
            reqResp.seq = ProbeProtocolHandler.getUnsignedInt(bb);
            byte[] ipb = new byte[4];
            ipb[0] = bb.get();
            ipb[1] = bb.get();
            ipb[2] = bb.get();
            ipb[3] = bb.get();
            reqResp.srvUtcTimestamp = bb.getLong();
            try {
                InetAddress addr = InetAddress.getByAddress(ipb);
                reqResp.ipaddr = addr.getHostAddress();
            } catch (UnknownHostException ignored) {
            }
        }
        return reqResp;
    }

    public static class ProbeValue {
        long receivedAt;
        public long seq;
        long srvSendTimestamp;
        long totalSize;
    }

    static class EchoValue {
        long receivedAt;
        String ipaddr;
        long srvUtcTimestamp;
        int srvProcessingOffset;
        long srvReceiveTimestamp;
        long seq;
    }

    static class RequestResponse {
        Long seq;
        int result;
        long timeout;
        int reason;
        String ipaddr;
        long srvSendTimestamp;
        long srvUtcTimestamp;
    }
}
