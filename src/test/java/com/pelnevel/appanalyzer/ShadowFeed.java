package com.pelnevel.appanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Feeds the values a phone would give through Robolectric's shadows and drives the service the
 * way Android starts it.
 */
final class ShadowFeed {
    private ShadowFeed() {
    }

    static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /**
     * A registered LTE cell of the given operator, with its signal strength.
     */
    static void feedLteCell(Context context, String mcc, String mnc, int ci, int earfcn, int rsrp) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager shadow = shadowOf(telephonyManager);
        shadow.setNetworkOperator(mcc + mnc);
        shadow.setNetworkOperatorName("Operator " + mcc + mnc);
        shadow.setSimOperator(mcc + mnc);
        shadow.setSimOperatorName("Operator " + mcc + mnc);
        shadow.setSimState(TelephonyManager.SIM_STATE_READY);
        shadow.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadow.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        CellSignalStrengthLte lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssi(-60).setRssnr(20).build();
        List<CellInfo> cells = new ArrayList<>(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setCi(ci).setPci(7).setTac(100).setEarfcn(earfcn).build())
                .setCellSignalStrength(lte).build()));
        shadow.setAllCellInfo(cells);
        shadow.setCallbackCellInfos(cells);
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_IN_SERVICE);
        shadow.setServiceState(serviceState);
        shadow.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr()));
    }

    /**
     * The intent of the next service start that the SDK sent, waiting for starts that it queues.
     */
    static Intent nextStartedService(Application app) {
        Intent[] intent = new Intent[1];
        waitFor(10000, () -> (intent[0] = shadowOf(app).getNextStartedService()) != null);
        return intent[0];
    }

    private static ServiceController<PelnevelService> running;

    static PelnevelService startService(Intent intent) {
        running = Robolectric.buildService(PelnevelService.class, intent).create().startCommand(0, 1);
        return running.get();
    }

    /**
     * Hands the intent to the running service (creating one if none runs) and, as Android does,
     * destroys the service when it stopped itself; returns whether it stopped.
     */
    static boolean deliver(Intent intent) {
        if (running == null) {
            startService(intent);
        } else {
            running.withIntent(intent).startCommand(0, 1);
        }
        if (!shadowOf(running.get()).isStoppedBySelf()) {
            return false;
        }
        running.destroy();
        running = null;
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Lets the device's clock and main looper run along with real time until the condition holds
     * or the time runs out; returns the condition.
     */
    static boolean waitFor(long millis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * All lines of the CSV reports of one type written so far.
     */
    static List<String> reportLines(Context context, String type) {
        List<String> lines = new ArrayList<>();
        File[] files = new File(context.getFilesDir(), "pelnevel_qoe_monitor/reports/" + type).listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    lines.addAll(Files.readAllLines(file.toPath()));
                } catch (Exception ignored) {
                }
            }
        }
        return lines;
    }
}
