package com.pelnevel.appanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationManager;
import android.net.TrafficStats;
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
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;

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
public final class ShadowFeed {
    private ShadowFeed() {
    }

    public static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /**
     * A registered LTE cell of the given operator, with its signal strength.
     */
    public static void feedLteCell(Context context, String mcc, String mnc, int ci, int earfcn, int rsrp) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager shadow = shadowOf(telephonyManager);
        shadow.setNetworkOperator(mcc + mnc);
        shadow.setSimOperator(mcc + mnc);
        shadow.setSimState(TelephonyManager.SIM_STATE_READY);
        shadow.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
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
        shadow.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE, 0));
        shadow.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr()));
    }

    /**
     * A GPS fix at the given place, stamped with the device's clocks now.
     */
    public static void feedLocation(Context context, double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * Adds traffic on the mobile interface to the counters that TrafficStats gives.
     */
    public static void addMobileTraffic(int rxBytes, int rxPackets, int txBytes, int txPackets) {
        ShadowTrafficStats.setMobileRxBytes((int) TrafficStats.getMobileRxBytes() + rxBytes);
        ShadowTrafficStats.setTotalRxBytes((int) TrafficStats.getTotalRxBytes() + rxBytes);
        ShadowTrafficStats.setMobileRxPackets((int) TrafficStats.getMobileRxPackets() + rxPackets);
        ShadowTrafficStats.setTotalRxPackets((int) TrafficStats.getTotalRxPackets() + rxPackets);
        ShadowTrafficStats.setMobileTxBytes((int) TrafficStats.getMobileTxBytes() + txBytes);
        ShadowTrafficStats.setTotalTxBytes((int) TrafficStats.getTotalTxBytes() + txBytes);
        ShadowTrafficStats.setMobileTxPackets((int) TrafficStats.getMobileTxPackets() + txPackets);
        ShadowTrafficStats.setTotalTxPackets((int) TrafficStats.getTotalTxPackets() + txPackets);
    }

    /**
     * The intent of the next service start that the SDK sent, waiting for starts that it queues.
     */
    public static Intent nextStartedService(Application app) {
        Intent[] intent = new Intent[1];
        waitFor(10000, () -> (intent[0] = shadowOf(app).getNextStartedService()) != null);
        return intent[0];
    }

    public static PelnevelService startService(Intent intent) {
        return Robolectric.buildService(PelnevelService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Lets the device's clock and main looper run along with real time until the condition holds
     * or the time runs out; returns the condition.
     */
    public static boolean waitFor(long millis, BooleanSupplier condition) {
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
     * The first row of a query on the SDK's data DB (pelnevel_data.db), or null when the DB, its
     * table or the row is not there yet.
     */
    static String[] dataDbRow(Context context, String query) {
        File file = context.getDatabasePath("pelnevel_data.db");
        if (!file.exists()) {
            return null;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(query, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(i);
            }
            return row;
        } catch (SQLiteException e) {
            return null;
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
