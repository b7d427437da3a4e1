/*
 * Keeps the CPU running by holding a partial wake lock and renewing it every five minutes on a
 * background thread. If the WAKE_LOCK permission is not granted or no PowerManager is available,
 * the constructor returns early and nothing is scheduled. Otherwise it creates the lock, starts a
 * HandlerThread that reports crashes to the supplied handler, and posts the renewal runnable at
 * once; the runnable then reposts itself.
 */
package com.pelnevel.appanalyzer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

/**
 * This class can be used to keep CPU awake.
 */

class KeepAwake {
    private static final String TAG = "KeepAwake";
    private PowerManager.WakeLock wakeLock;
    private Handler wakeLockHandler;
    private Runnable keepAwake = new Runnable() {
        @Override
        public void run() {
            // Wake locks are reference counted by default, so releasing before each acquire keeps
            // the count at one instead of growing with every renewal.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            //Wake for 5 minutes at a time
            wakeLock.acquire(300 * 1000L);
            wakeLockHandler.postDelayed(keepAwake, 300 * 1000L);
        }
    };

    KeepAwake(final Context context, final Thread.UncaughtExceptionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PelnevelService:TrafficMonitorWakelockTag");

        // A dedicated looper lets the renewals run without touching the caller's thread.
        HandlerThread thread = new HandlerThread("KeepAwakeHandlerThread");
        thread.setUncaughtExceptionHandler(handler);
        thread.start();
        wakeLockHandler = new Handler(thread.getLooper());
        wakeLockHandler.postDelayed(keepAwake, 0);
    }
}
