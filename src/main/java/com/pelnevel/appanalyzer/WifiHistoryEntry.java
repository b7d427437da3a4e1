/*
 * Records one pair of download and upload measurements: bytes, duration and capacity for each
 * direction, stamped with the wall-clock time of construction. Parcelable lets entries be passed
 * between Android components. Parcelling keeps the original timestamp instead of taking a new one.
 * Reads and writes must keep the same field order, six doubles and then the long, for entries to
 * round-trip.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiHistoryEntry implements Parcelable {
    public double dlBytes;
    public double dlDuration;
    public double dlCapacity;
    public double ulBytes;
    public double ulDuration;
    public double ulCapacity;
    /**
     * Milliseconds from Time.getWallClockTimeInMillis; set only by the constructors and not passed
     * in by callers.
     */
    public long timestamp;

    public WifiHistoryEntry(double dlBytes, double dlDuration, double dlCapacity, double ulBytes, double ulDuration, double ulCapacity) {
        this.timestamp = Time.getWallClockTimeInMillis();
        this.dlBytes = dlBytes;
        this.dlDuration = dlDuration;
        this.dlCapacity = dlCapacity;
        this.ulBytes = ulBytes;
        this.ulDuration = ulDuration;
        this.ulCapacity = ulCapacity;
    }

    /**
     * Restores the sender's timestamp instead of stamping a new time, so a passed entry keeps its
     * measurement time.
     */
    protected WifiHistoryEntry(Parcel in) {
        dlBytes = in.readDouble();
        dlDuration = in.readDouble();
        dlCapacity = in.readDouble();
        ulBytes = in.readDouble();
        ulDuration = in.readDouble();
        ulCapacity = in.readDouble();
        timestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(dlBytes);
        dest.writeDouble(dlDuration);
        dest.writeDouble(dlCapacity);
        dest.writeDouble(ulBytes);
        dest.writeDouble(ulDuration);
        dest.writeDouble(ulCapacity);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild entries and arrays from a Parcel on the receiving side.
     */
    public static final Creator<WifiHistoryEntry> CREATOR = new Creator<WifiHistoryEntry>() {
        @Override
        public WifiHistoryEntry createFromParcel(Parcel in) {
            return new WifiHistoryEntry(in);
        }

        @Override
        public WifiHistoryEntry[] newArray(int size) {
            return new WifiHistoryEntry[size];
        }
    };

    @Override
    public String toString() {
        return "WifiHistoryEntry{" +
                "dlBytes=" + dlBytes +
                ", dlDuration=" + dlDuration +
                ", dlCapacity=" + dlCapacity +
                ", ulBytes=" + ulBytes +
                ", ulDuration=" + ulDuration +
                ", ulCapacity=" + ulCapacity +
                ", timestamp=" + timestamp +
                '}';
    }
}
