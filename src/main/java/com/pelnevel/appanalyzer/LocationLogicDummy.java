/*
 * Stands in for location tracking without doing any: start and isStarted report true, every
 * location getter returns null, the request time is 0 and update requests do nothing.
 */
package com.pelnevel.appanalyzer;

import android.location.Location;

public class LocationLogicDummy implements ILocationLogic {
    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void stop() {

    }


    /**
     * Callers using this implementation get null from each location getter and must handle it.
     */
    @Override
    public Location getLastKnownLocation() {
        return null;
    }

    @Override
    public Location getGoodLocation() {
        return null;
    }

    @Override
    public long getLocationRequestTime() {
        return 0;
    }

    @Override
    public Location getGoodSessionLocation(long start, long end) {
        return null;
    }

    @Override
    public Location getGoodRadioLocation(long start) {
        return null;
    }

    @Override
    public void requestLocationUpdate() {
        return;
    }

    @Override
    public void requestLocationUpdate(boolean blocking) {
        return;
    }
}
