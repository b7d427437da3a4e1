/*
 * Carries one snapshot of a connection, with throughput, goodput, gateway address, link speed,
 * SSID, frequency and signal strength, as public mutable fields that can be passed through an
 * Android Parcel. The no-argument constructor leaves the numbers at zero and the strings null. The
 * Parcel constructor must read fields in exactly the order and types that writeToParcel writes
 * them, or values shift into the wrong fields.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiConnectionInfo implements Parcelable {
    public double throughput;
    public double goodput;
    public String gatewayIp;
    public double linkSpeed;
    public String SSID;
    public int frequency;
    public int signalStrength;
    public WifiConnectionInfo() {

    }

    public WifiConnectionInfo(double throughput, double goodput, String gatewayIp, double linkSpeed, String SSID, int frequency, int signalStrength) {
        this.throughput = throughput;
        this.goodput = goodput;
        this.gatewayIp = gatewayIp;
        this.linkSpeed = linkSpeed;
        this.SSID = SSID;
        this.frequency = frequency;
        this.signalStrength = signalStrength;
    }

    /**
     * Reads in the same order as writeToParcel: three doubles with a string after the second, then
     * two ints.
     */
    protected WifiConnectionInfo(Parcel in) {
        throughput = in.readDouble();
        goodput = in.readDouble();
        gatewayIp = in.readString();
        linkSpeed = in.readDouble();
        SSID = in.readString();
        frequency = in.readInt();
        signalStrength = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(throughput);
        dest.writeDouble(goodput);
        dest.writeString(gatewayIp);
        dest.writeDouble(linkSpeed);
        dest.writeString(SSID);
        dest.writeInt(frequency);
        dest.writeInt(signalStrength);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are set.
        return 0;
    }

    /**
     * Required by Parcelable; Android calls this to rebuild instances and arrays on the receiving
     * side.
     */
    public static final Creator<WifiConnectionInfo> CREATOR = new Creator<WifiConnectionInfo>() {
        @Override
        public WifiConnectionInfo createFromParcel(Parcel in) {
            return new WifiConnectionInfo(in);
        }

        @Override
        public WifiConnectionInfo[] newArray(int size) {
            return new WifiConnectionInfo[size];
        }
    };

    /**
     * Quotes the two string fields so null and empty values can be told apart in logs.
     */
    @Override
    public String toString() {
        return "WifiConnectionInfo{" +
                "throughput=" + throughput +
                ", goodput=" + goodput +
                ", gatewayIp='" + gatewayIp + '\'' +
                ", linkSpeed=" + linkSpeed +
                ", SSID='" + SSID + '\'' +
                ", frequency=" + frequency +
                ", signalStrength=" + signalStrength +
                '}';
    }
}
