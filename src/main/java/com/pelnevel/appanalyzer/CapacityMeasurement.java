package com.pelnevel.appanalyzer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One capacity sample. Its disk form is a fixed-size record of the fields in a fixed order, with
 * the timestamp last.
 */
public class CapacityMeasurement implements Parcelable {
    /**
     * The record size is 3 doubles (24) + 3 ints (12) + 2 longs (16) = 52 bytes. It must match
     * writeToDataOutputStream.
     */
    public final static int recordSizeInBytes = 52;
    private static final String TAG = "CapacityMeasurement";
    private static final double TIMEDIVISOR = 1000000.0;

    /**
     * Not written to the parcel or the stream, so any copy read back starts as false.
     */
    boolean isSaved = false;
    public double lat = 0.0;
    public double lon = 0.0;
    public double acc = 0.0;
    public int bytes = 0;
    public int duration = 0;
    public int netType = 0;
    public long totalBytes = 0;
    public long timestamp = 0;

    public CapacityMeasurement() {
    }

    /**
     * CapacityMeasurement data structure is used to pass capacity measurement data between various
     * components and to store it to the disk. This structure generates a single capacity
     * measurement point.
     * @param lat latitude of the measurement
     * @param lon longitude of the measurement
     * @param acc accuracy of the measurement
     * @param bytes amount of bytes downloaded
     * @param duration duration of the download
     * @param netType current network type
     * @param totalBytes total amount of bytes downloaded in the session
     * @param timestamp timestamp of this measurement
     */
    public CapacityMeasurement(double lat, double lon, double acc, int bytes,
                               int duration, int netType, long totalBytes, long timestamp) {
        this.lat = lat;
        this.lon = lon;
        this.acc = acc;
        this.bytes = bytes;
        this.duration = duration;
        this.netType = netType;
        this.totalBytes = totalBytes;
        this.timestamp = timestamp;
    }

    /**
     * Constructs a measurement data object from a parcel
     */
    public CapacityMeasurement(Parcel in) {
        // The read order must match writeToParcel exactly: three doubles, three ints, two longs.
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.acc = in.readDouble();
        this.bytes = in.readInt();
        this.duration = in.readInt();
        this.netType = in.readInt();
        this.totalBytes = in.readLong();
        this.timestamp = in.readLong();
    }

    /**
     * The field order must match writeToDataOutputStream, the same as readFromDataInputStream.
     */
    static CapacityMeasurement instanceFromDataInputStream(DataInputStream ds) throws IOException {
        CapacityMeasurement t = new CapacityMeasurement();
        t.lat = ds.readDouble();
        t.lon = ds.readDouble();
        t.acc = ds.readDouble();
        t.bytes = ds.readInt();
        t.duration = ds.readInt();
        t.netType = ds.readInt();
        t.totalBytes = ds.readLong();
        t.timestamp = ds.readLong();
        return t;
    }

    public void readFromDataInputStream(DataInput ds) throws IOException {
        this.lat = ds.readDouble();
        this.lon = ds.readDouble();
        this.acc = ds.readDouble();
        this.bytes = ds.readInt();
        this.duration = ds.readInt();
        this.netType = ds.readInt();
        this.totalBytes = ds.readLong();
        this.timestamp = ds.readLong();
    }

    public static long readTimestampFromDataInputStream(DataInput ds) throws  IOException {
        // Skip everything else but timestamp
        int offset = 44;
        ds.skipBytes(offset);
        return ds.readLong();
    }

    void writeToDataOutputStream(DataOutput ds) throws IOException {
        ds.writeDouble(lat);
        ds.writeDouble(lon);
        ds.writeDouble(acc);
        ds.writeInt(bytes);
        ds.writeInt(duration);
        ds.writeInt(netType);
        ds.writeLong(totalBytes);
        ds.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(acc);
        dest.writeInt(bytes);
        dest.writeInt(duration);
        dest.writeInt(netType);
        dest.writeLong(totalBytes);
        dest.writeLong(timestamp);
    }

    public static final Parcelable.Creator<CapacityMeasurement> CREATOR
            = new Parcelable.Creator<CapacityMeasurement>() {
        public CapacityMeasurement createFromParcel(Parcel in) {
            return new CapacityMeasurement(in);
        }

        public CapacityMeasurement[] newArray(int size) {
            return new CapacityMeasurement[size];
        }
    };

    /**
     * Write this data to disk and set the written flag to true.
     *
     * @param c        Application context.
     * @param filename A filename to write to.
     * @return True if writing succeeded, False otherwise
     */
    public boolean saveToDisk(Context c, String filename) {
        // Writes only once per object, and only when some bytes were measured. Otherwise it
        // returns false without touching the file.
        if (bytes > 0 && !isSaved) {
            try {
                // MODE_APPEND adds one 52-byte record to the end of the file on each save.
                FileOutputStream fos = c.openFileOutput(filename, Context.MODE_APPEND);
                DataOutputStream ds = new DataOutputStream(fos);
                writeToDataOutputStream(ds);
                ds.flush();
                ds.close();
                fos.close();
                // Set only after a full write, so a save that threw can be attempted again.
                isSaved = true;
                return true;
            } catch (Exception e) {
                Log.w(TAG, e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Latitude: " + lat + "\n" +
                "Longitude: " + lon + "\n" +
                "Location accuracy: " + acc + "\n" +
                "Bytes: " + bytes + "\n" +
                "Duration: " + duration + "\n" +
                "Net type: " + netType + "\n" +
                "Total bytes " + totalBytes + "\n" +
                "Timestamp: " + timestamp;
    }
}
