/*
 * Short codes for network technology: CELL is 0 and WLAN is 1.
 */
package com.pelnevel.appanalyzer.constants;

public abstract class Tech {
    public final static short CELL = 0;
    public final static short WLAN = 1;
}
