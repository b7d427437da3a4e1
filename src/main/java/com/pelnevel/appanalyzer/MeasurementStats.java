/*
 * Holds one set of measurement results (average uplink and downlink speed, measurement counts,
 * session and radio counts) plus cellular and Wi-Fi byte and packet totals, and carries them
 * between processes as a Parcelable. The constructor fills the measurement values, and the two
 * data usage setters fill the public traffic fields afterwards; those fields stay zero if the
 * setters are never called. writeToParcel and the Parcel constructor must handle the same sixteen
 * values in the same order, and Android rebuilds instances on the receiving side through CREATOR.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * measurement stats results
 *
 * @hide
 */
public class MeasurementStats implements Parcelable {

    /**
     * toString names only the values 0 and 1; any other value prints as an empty type.
     */
    private int measurementType;
    private double averageUlSpeed;
    private double averageDlSpeed;
    private int ulMeasurementCount;
    private int dlMeasurementCount;
    private int installationNumber;
    private int sessionCount;
    private int radioCount;

    /**
     * The traffic counters are public and stay zero unless setCellDataUsage or setWifiDataUsage is
     * called, but they are written to the parcel either way.
     */
    public long cellDlBytes;
    public long cellDlPackets;
    public long cellUlBytes;
    public long cellUlPackets;
    public long wifiDlBytes;
    public long wifiDlPackets;
    public long wifiUlBytes;
    public long wifiUlPackets;

    public MeasurementStats(int measurementType, double averageUlSpeed, double averageDlSpeed
            , int ulMeasurementCount, int dlMeasurementCount, int installationNumber, int sessionCount, int radioCount) {
        this.measurementType = measurementType;
        this.averageUlSpeed = averageUlSpeed;
        this.averageDlSpeed = averageDlSpeed;
        this.ulMeasurementCount = ulMeasurementCount;
        this.dlMeasurementCount = dlMeasurementCount;
        this.installationNumber = installationNumber;
        this.sessionCount = sessionCount;
        this.radioCount = radioCount;
    }

    /**
     * Replaces all four cellular counters together, so a second call overwrites the earlier values
     * instead of adding to them.
     */
    public void setCellDataUsage(long cellDlBytes, long cellDlPackets, long cellUlBytes, long cellUlPackets) {
        this.cellDlBytes = cellDlBytes;
        this.cellDlPackets = cellDlPackets;
        this.cellUlBytes = cellUlBytes;
        this.cellUlPackets = cellUlPackets;
    }

    public void setWifiDataUsage(long wifiDlBytes, long wifiDlPackets, long wifiUlBytes, long wifiUlPackets) {
        this.wifiDlBytes = wifiDlBytes;
        this.wifiDlPackets = wifiDlPackets;
        this.wifiUlBytes = wifiUlBytes;
        this.wifiUlPackets = wifiUlPackets;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: one int, two doubles, five
     * ints, then eight longs. If a field is added or moved on one side only, every later read
     * returns the wrong field's value.
     */
    protected MeasurementStats(Parcel in) {
        measurementType = in.readInt();
        averageUlSpeed = in.readDouble();
        averageDlSpeed = in.readDouble();
        ulMeasurementCount = in.readInt();
        dlMeasurementCount = in.readInt();
        installationNumber = in.readInt();
        sessionCount = in.readInt();
        radioCount = in.readInt();
        cellDlBytes = in.readLong();
        cellDlPackets = in.readLong();
        cellUlBytes = in.readLong();
        cellUlPackets = in.readLong();
        wifiDlBytes = in.readLong();
        wifiDlPackets = in.readLong();
        wifiUlBytes = in.readLong();
        wifiUlPackets = in.readLong();
    }

    /**
     * Android's Parcelable mechanism finds this public static field by name to rebuild instances;
     * newArray only allocates an array whose elements are null.
     */
    public static final Creator<MeasurementStats> CREATOR = new Creator<MeasurementStats>() {
        @Override
        public MeasurementStats createFromParcel(Parcel in) {
            return new MeasurementStats(in);
        }

        @Override
        public MeasurementStats[] newArray(int size) {
            return new MeasurementStats[size];
        }
    };

    public int getMeasurementType() {
        return measurementType;
    }

    public double getAverageUlSpeed() {
        return averageUlSpeed;
    }

    public double getAverageDlSpeed() {
        return averageDlSpeed;
    }

    public int getUlMeasurementCount() {
        return ulMeasurementCount;
    }

    public int getDlMeasurementCount() {
        return dlMeasurementCount;
    }

    public int getInstallationNumber() {
        return installationNumber;
    }

    public int getRadioCount() {
        return radioCount;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    @Override
    public String toString() {
        String typeString = "";
        // Example: type 1 gives the line "type: CONSTRAINED", while type 5 gives "type: " with
        // nothing after it.
        if (measurementType == 0) {
            typeString = "UNCONSTRAINED";
        } else if (measurementType == 1) {
            typeString = "CONSTRAINED";
        }
        // Each field is followed by a newline except the last, so the string ends right after the
        // wifiUlPackets value.
        return "installationNumber: " + installationNumber + '\n' +
                "type: " + typeString + '\n' +
                "averageDlSpeed: " + averageDlSpeed + '\n' +
                "dlMeasurementCount: " + dlMeasurementCount + '\n' +
                "averageUlSpeed: " + averageUlSpeed + '\n' +
                "ulMeasurementCount: " + ulMeasurementCount + '\n' +
                "sessionCount: " + sessionCount + '\n' +
                "radioCount: " + radioCount + '\n' +
                "cellDlBytes: " + cellDlBytes + '\n' +
                "cellDlPackets: " + cellDlPackets + '\n' +
                "cellUlBytes: " + cellUlBytes + '\n' +
                "cellUlPackets: " + cellUlPackets + '\n' +
                "wifiDlBytes: " + wifiDlBytes + '\n' +
                "wifiDlPackets: " + wifiDlPackets + '\n' +
                "wifiUlBytes: " + wifiUlBytes + '\n' +
                "wifiUlPackets: " + wifiUlPackets
                ;
    }

    @Override
    public int describeContents() {
        // Returns no content flags, because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order is the contract with the Parcel constructor above, so change both lists
        // together.
        parcel.writeInt(measurementType);
        parcel.writeDouble(averageUlSpeed);
        parcel.writeDouble(averageDlSpeed);
        parcel.writeInt(ulMeasurementCount);
        parcel.writeInt(dlMeasurementCount);
        parcel.writeInt(installationNumber);
        parcel.writeInt(sessionCount);
        parcel.writeInt(radioCount);
        parcel.writeLong(cellDlBytes);
        parcel.writeLong(cellDlPackets);
        parcel.writeLong(cellUlBytes);
        parcel.writeLong(cellUlPackets);
        parcel.writeLong(wifiDlBytes);
        parcel.writeLong(wifiDlPackets);
        parcel.writeLong(wifiUlBytes);
        parcel.writeLong(wifiUlPackets);
    }
}
