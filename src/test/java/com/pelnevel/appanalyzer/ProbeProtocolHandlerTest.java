package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeProtocolHandlerTest {

    private static Object parse(ByteBuffer b) {
        return ProbeProtocolHandler.processIncoming(null, new DatagramPacket(b.array(), b.position()));
    }

    private static ByteBuffer echoReply(int length) {
        ByteBuffer b = ByteBuffer.allocate(64);
        b.put((byte) ProbeProtocolHandler.ECHOREPLY).putInt(0xFFFFFFFE).putLong(123_456_789L).putShort((short) 0xFFFF);
        if (length == 27) {
            b.put(new byte[] {10, 1, 2, (byte) 200}).putLong(1_700_000_000_000_000L);
        }
        b.position(length);
        return b;
    }

    @Test
    public void echoRepliesAreReadUnsignedWithTheOptionalAddressTail() {
        ProbeProtocolHandler.EchoValue full = (ProbeProtocolHandler.EchoValue) parse(echoReply(27));
        assertEquals(4294967294L, full.seq);
        assertEquals(123_456_789L, full.srvReceiveTimestamp);
        assertEquals(65535, full.srvProcessingOffset);
        assertEquals("10.1.2.200", full.ipaddr);
        assertEquals(1_700_000_000_000_000L, full.srvUtcTimestamp);

        // 15 bytes carry no tail; lengths other than exactly 27 ignore anything past byte 15.
        for (int length : new int[] {15, 20}) {
            ProbeProtocolHandler.EchoValue shortForm = (ProbeProtocolHandler.EchoValue) parse(echoReply(length));
            assertEquals(4294967294L, shortForm.seq);
            assertNull(shortForm.ipaddr);
            assertEquals(0, shortForm.srvUtcTimestamp);
        }
        assertEquals(ProbeProtocolHandler.INVALID, parse(echoReply(14)));
    }

    @Test
    public void grantsDenialsAndProbesAreCheckedForLength() {
        ByteBuffer grant = ByteBuffer.allocate(29).put((byte) ProbeProtocolHandler.REQUESTGRANTEDV2).putInt(9000)
                .putLong(42L).putInt(7).put(new byte[] {127, 0, 0, 1}).putLong(99L);
        ProbeProtocolHandler.RequestResponse granted = (ProbeProtocolHandler.RequestResponse) parse(grant);
        assertEquals(ProbeProtocolHandler.REQUESTGRANTED, granted.result);
        assertEquals(9000, granted.timeout);
        assertEquals(42L, granted.srvSendTimestamp);
        assertEquals(Long.valueOf(7), granted.seq);
        assertEquals("127.0.0.1", granted.ipaddr);
        assertEquals(99L, granted.srvUtcTimestamp);
        grant.position(28);
        assertEquals(ProbeProtocolHandler.INVALID, parse(grant));

        ByteBuffer denied = ByteBuffer.allocate(10).put((byte) ProbeProtocolHandler.REQUESTDENIED)
                .put((byte) ProbeProtocolHandler.CAPACITYFULL).putLong(5L);
        ProbeProtocolHandler.RequestResponse deniedResponse = (ProbeProtocolHandler.RequestResponse) parse(denied);
        assertEquals(ProbeProtocolHandler.REQUESTDENIED, deniedResponse.result);
        assertEquals(ProbeProtocolHandler.CAPACITYFULL, deniedResponse.reason);
        assertNull(deniedResponse.seq);

        ByteBuffer probe = ByteBuffer.allocate(113).put((byte) ProbeProtocolHandler.PROBE).putInt(3).putLong(77L);
        probe.position(113);
        ProbeProtocolHandler.ProbeValue probeValue = (ProbeProtocolHandler.ProbeValue) parse(probe);
        assertEquals(3, probeValue.seq);
        assertEquals(77L, probeValue.srvSendTimestamp);
        assertEquals(113, probeValue.totalSize);
        probe.position(12);
        assertEquals(ProbeProtocolHandler.INVALID, parse(probe));

        assertEquals(ProbeProtocolHandler.INVALID, parse(ByteBuffer.allocate(29).put((byte) 9).position(29)));
    }
}
