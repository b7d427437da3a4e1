/*
 * Carries one snapshot of cellular network state between processes as a Parcelable: signal
 * figures, channel number, network type and name, country and network codes, cell and area ids,
 * and a failure flag. Values come in through setValues or through the Parcel constructor that
 * CREATOR calls. They go out through writeToParcel and the getters. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them, because a Parcel carries no field
 * names.
 */
package com.pelnevel.appanalyzer;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkStatus implements Parcelable {
	private int signalStrength;
    private int RSRQ;
    private int RSRP;
    private int arfcn;
	private String networkType;
	private String networkName;
	private boolean failed;
	private String mcc;
	private String mnc;
    private int cellId;
    private int locationAreaCode;

	public NetworkStatus() {}

	/**
	 * Reads the ints, the strings and the failure byte in the same sequence writeToParcel writes
	 * them. A new field has to go at the same position in both methods, or every later value
	 * shifts into the wrong field.
	 */
	public NetworkStatus(Parcel in) {
		signalStrength = in.readInt();
        RSRQ = in.readInt();
        RSRP = in.readInt();
        arfcn = in.readInt();
		networkType = in.readString();
		networkName = in.readString();
		// The failure flag is written as one byte between networkName and mcc, so it must be read
		// here, before the codes, even though it is turned into a boolean only at the end.
		byte tmpFailed = in.readByte();
		mcc = in.readString();
		mnc = in.readString();
        cellId = in.readInt();
        locationAreaCode = in.readInt();
		// Only a byte of 1 maps to true, and writeToParcel writes either 1 or 0.
		failed = tmpFailed == 1;
	}

	/**
	 * Overwrites every field at once. The parameter order is not the field order: failed comes
	 * last here but sits after networkName in the fields.
	 */
	public void setValues(int signalStrength, int RSRQ, int RSRP, int arfcn, String networkType, String networkName, String MCC, String MNC, int cellId, int locationAreaCode, boolean failed) {
		this.signalStrength = signalStrength;
        this.RSRQ = RSRQ;
        this.RSRP = RSRP;
        this.arfcn = arfcn;
		this.networkType = networkType;
		this.networkName = networkName;
		this.failed = failed;
		this.mcc = MCC;
		this.mnc = MNC;
        this.cellId = cellId;
        this.locationAreaCode = locationAreaCode;
	}

	public int getSignalStrength() {
		return signalStrength;
	}

    public int getRSRQ() {
        return RSRQ;
    }

    public int getRSRP() {
        return RSRP;
    }

    public int getArfcn() {
        return arfcn;
    }

	public String getNetworkType() {
		return networkType;
	}

	public String getNetworkName() {
		return networkName;
	}

	public String getMcc() {
		return mcc;
	}

	public String getMnc() {
		return mnc;
	}

    public int getLocationAreaCode() {
        return locationAreaCode;
    }

    public int getCellId() { return cellId; }

	public boolean isFailed() {
		return failed;
	}

	public static final Creator<NetworkStatus> CREATOR = new Creator<NetworkStatus>() {
		@Override
		public NetworkStatus createFromParcel(Parcel in) {
			return new NetworkStatus(in);
		}

		@Override
		public NetworkStatus[] newArray(int size) {
			return new NetworkStatus[size];
		}
	};

	/**
	 * Returning 0 means the flattened form holds no special objects such as file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(signalStrength);
        parcel.writeInt(RSRQ);
        parcel.writeInt(RSRP);
        parcel.writeInt(arfcn);
		parcel.writeString(networkType);
		parcel.writeString(networkName);
		parcel.writeByte((byte) (failed ? 1 : 0));
		parcel.writeString(mcc);
		parcel.writeString(mnc);
        parcel.writeInt(cellId);
        parcel.writeInt(locationAreaCode);
	}

	@Override
	public String toString() {
		return "NetworkStatus{" +
				"signalStrength=" + signalStrength +
                ", RSRQ=" + RSRQ +
                ", RSRP=" + RSRP +
                ", arfcn=" + arfcn +
				", networkType='" + networkType + '\'' +
				", networkName='" + networkName + '\'' +
				", mcc='" + mcc + '\'' +
				", mnc='" + mnc + '\'' +
                ", locationAreaCode=" + locationAreaCode +
                ", cellId=" + cellId +
				", failed=" + failed +
				'}';
	}
}
