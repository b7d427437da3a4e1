/*
 * Plain mutable record for one observed cell: its network codes and identifiers, the position and
 * accuracy attached to it, and when it was seen. The constructor stamps the creation time and a
 * placeholder signal strength. CellDao_Impl stores every field except tech and signalStrength.
 */
package org.pelnevel.pelnevel;

public class Cell {
    public String tech;

    public int uid;

    // Mobile Country Code
    public String mcc;

    // Mobile Network Code
    public String mnc;

    // Cell identifier/cell ID
    public long cellId;

    // Location Area Code
    public int locationAreaCode;

    public double latitude;

    public double longitude;

    public double accuracy;

    /**
     * Milliseconds since the epoch. It is set to the construction time and overwritten with the
     * stored value when a row is read back through find.
     */
    public long timestamp;

    public int signalStrength;

    public Cell(String mcc, String mnc, long cellID, int locationAreaCode, double latitude, double longitude, double accuracy) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.cellId = cellID;
        this.locationAreaCode = locationAreaCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestamp = System.currentTimeMillis();
        // Integer.MAX_VALUE marks the strength as not yet known, and rows read back from the
        // database keep this value.
        this.signalStrength = Integer.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "Cell{" +
                "uid=" + uid +
                ", mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", cellId=" + cellId +
                ", locationAreaCode=" + locationAreaCode +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                ", timestamp=" + timestamp +
                ", signalStrength=" + signalStrength +
                '}';
    }
}
