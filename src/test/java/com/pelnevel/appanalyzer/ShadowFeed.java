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
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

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
     * A registered LTE cell of the given operator (neighbour cells beside it), with its signal
     * strength and a data connection over it; Robolectric does not deliver the data connection
     * state itself, so it reaches the registered telephony callback here, as the system would
     * deliver it.
     */
    public static void feedLteCell(Context context, String mcc, String mnc, int ci, int earfcn, int rsrp, CellInfo... neighbours) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager shadow = shadowOf(telephonyManager);
        shadow.setNetworkOperator(mcc + mnc);
        shadow.setNetworkOperatorName("Operator " + mcc + mnc);
        shadow.setSimOperator(mcc + mnc);
        shadow.setSimOperatorName("Operator " + mcc + mnc);
        shadow.setSimState(TelephonyManager.SIM_STATE_READY);
        shadow.setDataState(TelephonyManager.DATA_CONNECTED);
        // One SIM, which carries voice as well.
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(1);
        shadow.setTelephonyManagerForSubscriptionId(1, telephonyManager);
        shadow.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadow.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadow.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        CellSignalStrengthLte lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssi(-60).setRssnr(20).build();
        List<CellInfo> cells = new ArrayList<>(Collections.singletonList(lteCell(true, mcc, mnc, ci, earfcn, lte)));
        Collections.addAll(cells, neighbours);
        shadow.setAllCellInfo(cells);
        shadow.setCallbackCellInfos(cells);
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_IN_SERVICE);
        shadow.setServiceState(serviceState);
        shadow.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE, 0));
        shadow.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr()));
        Object callback = shadow.getLastTelephonyCallback();
        if (callback instanceof TelephonyCallback.DataConnectionStateListener) {
            ((TelephonyCallback.DataConnectionStateListener) callback).onDataConnectionStateChanged(
                    TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        }
    }

    /**
     * An unregistered LTE cell, to feed beside the registered one.
     */
    static CellInfo lteNeighbour(String mcc, String mnc, int ci, int earfcn, int rsrp) {
        return lteCell(false, mcc, mnc, ci, earfcn, CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build());
    }

    private static CellInfo lteCell(boolean registered, String mcc, String mnc, int ci, int earfcn, CellSignalStrengthLte signal) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setCi(ci).setPci(7).setTac(100).setEarfcn(earfcn).build())
                .setCellSignalStrength(signal).build();
    }

    /**
     * The cell is lost: out of service, no data connection and no cells. The data connection
     * state reaches the registered telephony callback as the system would deliver it.
     */
    static void feedOutOfService(Context context) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager shadow = shadowOf(telephonyManager);
        shadow.setDataState(TelephonyManager.DATA_DISCONNECTED);
        shadow.setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadow.setServiceState(serviceState);
        Object callback = shadow.getLastTelephonyCallback();
        if (callback instanceof TelephonyCallback.DataConnectionStateListener) {
            ((TelephonyCallback.DataConnectionStateListener) callback).onDataConnectionStateChanged(
                    TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        }
        shadow.setAllCellInfo(Collections.emptyList());
        shadow.setCallbackCellInfos(Collections.emptyList());
        shadow.setSignalStrength(new SignalStrength());
    }

    /**
     * A GPS fix at the given place, 5 m accurate, taken now.
     */
    public static void feedLocation(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
    }

    /**
     * Adds traffic to the mobile (and so the total) counters of TrafficStats. Packets are counted
     * before bytes, so a reader that sees the new bytes sees their packets too.
     */
    public static void feedMobileTraffic(int txBytes, int txPackets, int rxBytes, int rxPackets) {
        mobileTxPackets += txPackets;
        mobileRxPackets += rxPackets;
        mobileTxBytes += txBytes;
        mobileRxBytes += rxBytes;
        ShadowTrafficStats.setMobileTxPackets(mobileTxPackets);
        ShadowTrafficStats.setTotalTxPackets(mobileTxPackets);
        ShadowTrafficStats.setMobileRxPackets(mobileRxPackets);
        ShadowTrafficStats.setTotalRxPackets(mobileRxPackets);
        ShadowTrafficStats.setMobileTxBytes(mobileTxBytes);
        ShadowTrafficStats.setTotalTxBytes(mobileTxBytes);
        ShadowTrafficStats.setMobileRxBytes(mobileRxBytes);
        ShadowTrafficStats.setTotalRxBytes(mobileRxBytes);
    }

    private static int mobileTxPackets, mobileRxPackets, mobileTxBytes, mobileRxBytes;

    /**
     * A Wi-Fi connection as WifiManager reports it. With makeDefault, Wi-Fi also becomes the
     * default network for the registered network callbacks.
     */
    static void feedWifi(Context context, String ssid, int rssi, int frequency, int linkSpeed, boolean makeDefault) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setBSSID("02:00:00:00:01:00");
        shadowOf(wifiInfo).setRssi(rssi);
        shadowOf(wifiInfo).setFrequency(frequency);
        shadowOf(wifiInfo).setLinkSpeed(linkSpeed);
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (makeDefault) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(ShadowNetwork.newInstance(2), capabilities);
            }
        }
    }

    /**
     * The intent of the next service start that the SDK sent, waiting for starts that it queues.
     */
    public static Intent nextStartedService(Application app) {
        Intent[] intent = new Intent[1];
        waitFor(10000, () -> (intent[0] = shadowOf(app).getNextStartedService()) != null);
        return intent[0];
    }

    private static ServiceController<PelnevelService> running;

    public static PelnevelService startService(Intent intent) {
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
    public static boolean waitFor(long millis, BooleanSupplier condition) {
        return waitFor(millis, 50, condition);
    }

    /**
     * As waitFor, moving the device clock by the given step (0: not at all) on each round.
     */
    public static boolean waitFor(long millis, long clockStepMillis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMillis));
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
