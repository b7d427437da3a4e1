/*
 * One signal-strength reading for an operator code pair (MCC and MNC), a technology type and a dBm
 * value, stamped at construction from Time.getWallClockTimeInMillis. It is Parcelable so readings
 * can be passed inside a Parcel or Bundle, and toString gives a one-line dump of all five fields.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

public class SignalStrengthHistoryEntry implements Parcelable {
    public String mcc, mnc;
    public int techType;
    public int dbm;

    public long timestamp;

    public SignalStrengthHistoryEntry(String mcc, String mnc, int techType, int dbm) {
        this.timestamp = Time.getWallClockTimeInMillis();
        this.mcc = mcc;
        this.mnc = mnc;
        this.techType = techType;
        this.dbm = dbm;
    }

    @Override
    public String toString() {
        return "MCC: " + mcc + ", MNC: " + mnc + ", TECH TYPE: " + techType + ", DBM: "+ dbm + ", TIME: " + timestamp;
    }

    // --- Parcelable implementation ---

    protected SignalStrengthHistoryEntry(Parcel in) {
        // Reads in the exact order writeToParcel writes: mcc, mnc, techType, dbm, timestamp;
        // reordering either side breaks the other, and the stored timestamp is restored instead of
        // taking a new one.
        mcc = in.readString();
        mnc = in.readString();
        techType = in.readInt();
        dbm = in.readInt();
        timestamp = in.readLong();
    }

    public static final Creator<SignalStrengthHistoryEntry> CREATOR = new Creator<SignalStrengthHistoryEntry>() {
        @Override
        public SignalStrengthHistoryEntry createFromParcel(Parcel in) {
            return new SignalStrengthHistoryEntry(in);
        }

        @Override
        public SignalStrengthHistoryEntry[] newArray(int size) {
            return new SignalStrengthHistoryEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mcc);
        dest.writeString(mnc);
        dest.writeInt(techType);
        dest.writeInt(dbm);
        dest.writeLong(timestamp);
    }
}
