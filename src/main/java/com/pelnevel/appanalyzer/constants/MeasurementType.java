/*
 * Short codes for measurement kinds: UNCONSTRAINED is 0 and CONSTRAINED is 1.
 */
package com.pelnevel.appanalyzer.constants;

public abstract class MeasurementType {

    public final static short UNCONSTRAINED = 0;

    public final static short CONSTRAINED = 1;
}
