package com.pelnevel.appanalyzer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadows.ShadowSystemClock;

/**
 * Robolectric's SystemClock stands still unless a test advances it, so round trips timed with
 * SystemClock would all read 0 and timeouts would never pass. This moves it along with real time,
 * about every 100 microseconds, as a device's clock runs.
 */
final class DeviceClock implements AutoCloseable {
    private final Thread pump;
    private volatile boolean running = true;

    DeviceClock() {
        pump = new Thread(() -> {
            long last = System.nanoTime();
            while (running) {
                LockSupport.parkNanos(100_000);
                long now = System.nanoTime();
                ShadowSystemClock.advanceBy(now - last, TimeUnit.NANOSECONDS);
                last = now;
            }
        }, "DeviceClock");
        pump.setDaemon(true);
        pump.start();
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        pump.join();
    }
}
