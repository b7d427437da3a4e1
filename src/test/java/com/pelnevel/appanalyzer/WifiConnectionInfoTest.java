package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionInfoTest {

    /**
     * 1000 bytes at 80 Mbit/s.
     */
    private static final Duration LINK_TIME_PER_DATAGRAM = Duration.ofNanos(100_000);

    /**
     * The Wi-Fi details come from WifiManager and the goodput from UDP bursts that reach a
     * listener at the gateway's address (loopback) on port 5000, which stands in for an 80 Mbit/s
     * link by moving the device clock on with each datagram.
     */
    @Test
    public void wifiInfoAndBurstsToTheGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFeed.feedWifi(app, "TestNet", -55, 5180, 433, false);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0100007f; // 127.0.0.1, in DhcpInfo's byte order
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcpInfo);

        AtomicInteger datagrams = new AtomicInteger();
        AtomicInteger otherSizes = new AtomicInteger();
        try (DatagramSocket gateway = new DatagramSocket(5000, InetAddress.getByName("127.0.0.1"))) {
            Thread listener = new Thread(() -> {
                DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
                try {
                    while (true) {
                        gateway.receive(packet);
                        (packet.getLength() == 1000 ? datagrams : otherSizes).incrementAndGet();
                        // The device clock moves by the time the datagram takes on the link.
                        ShadowSystemClock.advanceBy(LINK_TIME_PER_DATAGRAM);
                    }
                } catch (Exception closed) {
                    // the socket was closed
                }
            });
            listener.start();

            AtomicReference<WifiConnectionInfo> result = new AtomicReference<>();
            PelnevelAppAnalyzer.getWifiConnectionInfo(app, result::set);
            assertTrue(ShadowFeed.waitFor(60000, 0, () -> result.get() != null));

            WifiConnectionInfo info = result.get();
            assertEquals("127.0.0.1", info.gatewayIp);
            assertEquals("TestNet", info.SSID);
            assertEquals(-55, info.signalStrength);
            assertEquals(5180, info.frequency);
            assertEquals(433, info.linkSpeed, 0);
            // The link's 80 Mbit/s, within a factor of four: the listener may lag behind a burst
            // or still be taking in the previous one.
            assertTrue(info.goodput > 20 && info.goodput < 320);
            assertTrue(datagrams.get() > 0);
            assertEquals(0, otherSizes.get());
        }
    }
}
