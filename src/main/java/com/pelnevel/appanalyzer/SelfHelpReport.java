/*
 * Plain data holder for a user rating, connectivity flags, constrained speeds, signal and battery
 * readings with their histories, location, charging state and device identity. It declares only
 * fields and nested holder types, with no methods, so other code fills and reads its
 * package-visible fields directly.
 */
package com.pelnevel.appanalyzer;

import java.util.List;

public class SelfHelpReport
{
    int rating;
    boolean noNetwork;
    boolean connection;
    boolean dns;

    private int netPromoterScore;

    double ulConstrainedSpeed;
    double dlConstrainedSpeed;
    double batteryLevel;
    double signalStrength;
    List<SpeedSample> speedHistory;
    List<SignalStrengthSample> signalStrengthHistory;
    double longitude;
    double latitude;
    double locationAccuracy;
    boolean charging;


    /**
     * Has no fields, so the entries in speedHistory carry no data of their own.
     */
    public class SpeedSample
    {
    }

    public class SignalStrengthSample
    {
        double signalStrength;
        double cellTech;
    }

    /**
     * Nested classes here are non-static, so each instance is tied to an enclosing SelfHelpReport.
     */
    private class WifiNet
    {
        String SignalStrength;
        String SSID;
        double band;
        double localNetSpeed;
        double publicIp;
        double gatewayIp;
        double maxSpeed;
    }
    private class MobileNet
    {
        //Operator info
        String simOperatorName;
        String subscriberMcc;
        String subscriberMnc;
        String networkMcc;
        String networkMnc;
        String ipAddress;
        //Signal chars
        int RSRP;
        int RSRQ;
        int band;
        String tech;
    }
    String model;
    String vendor;
    String androidVersion;

}
