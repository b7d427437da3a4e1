/*
 * Short codes for the two directions: DOWN is 0 and UP is 1.
 */
package com.pelnevel.appanalyzer.constants;

public abstract class Direction {
    public final static short DOWN = 0;
    public final static short UP = 1;
}
