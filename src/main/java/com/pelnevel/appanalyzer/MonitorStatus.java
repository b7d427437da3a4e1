/*
 * Carries whether monitoring is enabled, when it started and stopped, and an optional installation
 * id, and can be passed between processes as a Parcelable. The two setters that change monitoring
 * state update the object and also write the same values to shared preferences while holding
 * Util's shared write lock. The installation id is set only through its setter or the parcel; it
 * is not stored in preferences and not printed by toString.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * monitor status
 *
 * @hide
 */
public class MonitorStatus implements Parcelable {
    private boolean monitoringEnabled;
    private long monitoringStarted;
    private long monitoringStopped;
    private String installationId = null;


    /**
     * Reads in the same order that writeToParcel writes; the boolean travels as an int, and any
     * non-zero value means enabled.
     */
    private MonitorStatus(Parcel in) {
        monitoringEnabled = in.readInt() != 0;
        monitoringStarted = in.readLong();
        monitoringStopped = in.readLong();
        installationId = in.readString();
    }

    public MonitorStatus(boolean monitoringEnabled, long monitoringStarted, long monitoringStopped) {
        this.monitoringEnabled = monitoringEnabled;
        this.monitoringStarted = monitoringStarted;
        this.monitoringStopped = monitoringStopped;
    }

    /**
     * monitoringStarted is left unchanged, so a stopped status still reports when monitoring
     * started. The fields change in memory first and keep their new values even if the preference
     * write throws; such exceptions are caught and ignored, and the finally block releases the
     * lock either way.
     */
    public void setMonitoringStopped(long monitoringStopped, Context context) {
        this.monitoringStopped = monitoringStopped;
        this.monitoringEnabled = false;

        try {
            Util.sharedPreferencesWriteLock.lockWrite();

            SharedPreferences sharedPreferences = Util.getSharedpreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("monitoringStopped", monitoringStopped);
            editor.putBoolean("monitoringEnabled", false);

            // commit writes synchronously and blocks until the values are stored, unlike the apply
            // call in setMonitoringStarted.
            editor.commit();
        } catch (Exception e) {

        } finally {
            Util.sharedPreferencesWriteLock.unlockWrite();
        }
    }

    public void setMonitoringStarted(long monitoringStarted, Context context) {
        this.monitoringStarted = monitoringStarted;
        this.monitoringEnabled = true;

        try {
            Util.sharedPreferencesWriteLock.lockWrite();
            SharedPreferences prefs = Util.getSharedpreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("monitoringStarted", monitoringStarted);
            editor.putBoolean("monitoringEnabled", true);
            // apply queues the write and returns at once, so the stored values may briefly lag
            // behind the fields.
            editor.apply();
        } catch(Exception e) {
        } finally {
            Util.sharedPreferencesWriteLock.unlockWrite();
        }
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }
    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public long getMonitoringStarted() {
        return monitoringStarted;
    }

    public long getMonitoringStopped() {
        return monitoringStopped;
    }

    public String getInstallationId() {
        return installationId;
    }

    public static final Creator<MonitorStatus> CREATOR = new Creator<MonitorStatus>() {
        @Override
        public MonitorStatus createFromParcel(Parcel in) {
            return new MonitorStatus(in);
        }

        @Override
        public MonitorStatus[] newArray(int size) {
            return new MonitorStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The boolean is written as 1 or 0. writeString accepts null, so an unset installation id
        // comes back as null.
        parcel.writeInt(monitoringEnabled ? 1 : 0);
        parcel.writeLong(monitoringStarted);
        parcel.writeLong(monitoringStopped);
        parcel.writeString(installationId);
    }

    @Override
    public String toString() {
        return "Monitoring enabled: " + monitoringEnabled +
                ", Monitoring started: " + monitoringStarted +
                ", Monitoring stopped: " + monitoringStopped;
    }
}
