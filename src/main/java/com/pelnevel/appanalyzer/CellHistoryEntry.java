/*
 * Carries one cell capacity history entry: the network's MCC and MNC, download and upload bytes,
 * durations and capacities, and a timestamp. It is passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must use the same field order, because a
 * Parcel is read back in exactly the order it was written.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

public class CellHistoryEntry implements Parcelable {

    public String mcc;
    public String mnc;
    public double dlBytes;
    public double dlDuration;
    public double dlCapacity;
    public double ulBytes;
    public double ulDuration;
    public double ulCapacity;
    public long timestamp;

    public CellHistoryEntry(String mcc, String mnc, double dlBytes, double dlDuration, double dlCapacity,
                            double ulBytes, double ulDuration, double ulCapacity) {
        // Set when the entry is created. The Parcel constructor instead restores the sender's
        // timestamp and does not read the clock.
        this.timestamp = Time.getWallClockTimeInMillis();
        this.mcc = mcc;
        this.mnc = mnc;
        this.dlBytes = dlBytes;
        this.dlDuration = dlDuration;
        this.dlCapacity = dlCapacity;
        this.ulBytes = ulBytes;
        this.ulDuration = ulDuration;
        this.ulCapacity = ulCapacity;
    }

    /**
     * Reads two strings, then six doubles, then one long, matching writeToParcel. Any new field
     * must take the same position in both methods.
     */
    protected CellHistoryEntry(Parcel in) {
        this.mcc = in.readString();
        this.mnc = in.readString();
        this.dlBytes = in.readDouble();
        this.dlDuration = in.readDouble();
        this.dlCapacity = in.readDouble();
        this.ulBytes = in.readDouble();
        this.ulDuration = in.readDouble();
        this.ulCapacity = in.readDouble();
        this.timestamp = in.readLong();
    }

    @Override
    public String toString() {
        return "MCC: " + mcc + ", MNC: ," +
                " DL BYTES: " + dlBytes + ", DL DURATION: " + dlDuration + ", DL_CAPACITY: " + dlCapacity +
                ", UL BYTES: " + ulBytes + ", UL DURATION: " + ulDuration + ", UL CAPACITY: " + ulCapacity +
                ", TIME: " + timestamp;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(mcc);
        out.writeString(mnc);
        out.writeDouble(dlBytes);
        out.writeDouble(dlDuration);
        out.writeDouble(dlCapacity);
        out.writeDouble(ulBytes);
        out.writeDouble(ulDuration);
        out.writeDouble(ulCapacity);
        out.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the flattened contents hold no special objects, such as file
        // descriptors.
        return 0;
    }

    /**
     * Android finds this static field by its name CREATOR when it rebuilds entries from a Parcel.
     * newArray lets it build typed arrays of entries.
     */
    public static final Creator<CellHistoryEntry> CREATOR = new Creator<CellHistoryEntry>() {
        @Override
        public CellHistoryEntry createFromParcel(Parcel in) {
            return new CellHistoryEntry(in);
        }

        @Override
        public CellHistoryEntry[] newArray(int size) {
            return new CellHistoryEntry[size];
        }
    };
}
