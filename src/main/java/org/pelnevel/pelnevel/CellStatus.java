/*
 * Holds one radio cell reading (identity, network codes, signal figures, technology and operator
 * name) and converts it for the React Native bridge. getWritableMap exposes only the cell id, the
 * codes and the area code. It drops any id or area code at Integer.MAX_VALUE so unavailable values
 * do not reach JavaScript.
 */
package org.pelnevel.pelnevel;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class CellStatus {
    private static final String TAG = "CellStatus";
    long cellId;

    int areaCode;

    int signalStrength;

    // E-UTRA Absolute Radio Frequency Channel Number
    int arfcn;

    // mcc Mobile Country Code
    public String mcc;

    // mnc Mobile Network Code
    public String mnc;

    // Reference Signal Received Power (RSRP)
    int rsrp;

    // Reference Signal Received Quality (RSRQ)
    int rsrq;

    // operator The Mobile Operator Name
    String operator;

    // Radio technology
    String tech;

    /**
     * Not set by the constructor, so it starts false.
     */
    boolean primary;

    public CellStatus(String mcc, String mnc, long cellId, int areaCode, int strength, int arfcn, int rsrp, int rsrq, String tech, String operator) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.cellId = cellId;
        this.areaCode = areaCode;
        this.signalStrength = strength;
        this.arfcn = arfcn;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.tech = tech;
        this.operator = operator;
    }

    /**
     * Builds a new instance from the constructor fields, so later changes to one object's fields
     * do not touch the other's.
     */
    public CellStatus getCopy() {
        return new CellStatus(mcc, mnc, cellId, areaCode, signalStrength, arfcn, rsrp, rsrq, tech, operator);
    }

    public WritableMap getWritableMap(Context context) {
        WritableMap map = Arguments.createMap();

        // cellId is a long, so any value at or above Integer.MAX_VALUE counts as unavailable and
        // is omitted. The id is sent as a string.
        if (cellId < Integer.MAX_VALUE) {
            map.putString("cellId", Long.toString(cellId));
        }
        map.putString("mcc", mcc);
        map.putString("mnc", mnc);

        // An int cannot exceed Integer.MAX_VALUE, so only that exact value is omitted.
        if (areaCode < Integer.MAX_VALUE) {
            map.putInt("locationAreaCode", areaCode);
        }

        return map;
    }

    @Override
    public String toString() {
        return "CellStatus{" +
                "mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", primary=" + primary +
                ", cellId=" + cellId +
                ", lac=" + areaCode +
                ", signalStrength=" + signalStrength +
                ", arfcn=" + arfcn +
                ", rsrp=" + rsrp +
                ", rsrq=" + rsrq +
                ", tech='" + tech + '\'' +
                ", operator='" + operator + '\'' +
                '}';
    }

}
