/*
 * Report record for one foreground stretch of the host app, typed "host_activity". reset sets the
 * per-activity fields back to -1 but keeps the device, application and installation identity.
 */
package com.pelnevel.appanalyzer;

class HostActivity implements Report {
    long timeStamp;
    long duration;
    int deviceId;
    int hostApplicationId;
    int installationNumber;
    double latitude;
    double longitude;
    long tileId;
    int hostActivityId;
    long startedMonotonic;

    HostActivity() {
        this.reset();
    }

    void reset() {
        hostActivityId = -1;
        timeStamp = -1;
        duration = -1;
        latitude = -1;
        longitude = -1;
        tileId = -1;
    }

    @Override
    public String getType() {
        return "host_activity";
    }
}
