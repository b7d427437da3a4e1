/*
 * Integer message codes for messenger-based communication with a bound service. Codes 0 to 15
 * cover requests such as registering, pausing, querying and showing notifications. Codes from 100
 * up cover measurement, status and history messages. getKey maps a subset of these codes to
 * lowercase underscore string keys.
 */
package com.pelnevel.appanalyzer.constants;

// Constants for bound service communication with messengers.
public abstract class Messages {

    // Someone just started and is asking for permission to get info.
    public static final int MSG_REGISTER_CLIENT = 1;

    // Someone is asking to stop getting info.
    public static final int MSG_UNREGISTER_CLIENT = 0;

    // Pause & continue collection activities.
    public static final int PAUSE_MONITORING = 2;
    public static final int CONTINUE_MONITORING = 3;

    // Get all the stored capacity measurements.
    public static final int GET_ALL_CAPACITY_MEASUREMENT = 4;

    // Get stored downlink capacity measurements.
    public static final int GET_ALL_DOWN_CAPACITY_MEASUREMENT = 5;

    // Get stored uplink capacity measurements.
    public static final int GET_ALL_UP_CAPACITY_MEASUREMENT = 6;

    public static final int GET_MONITOR_STATUS = 7;
    public static final int MONITOR_STATUS = 105;

    public static final int STOP_SERVICE = 8;

    // Show notification.
    public static final int SHOW_NOTIFICATION = 9;

    // Hide notification.
    public static final int HIDE_NOTIFICATION = 10;

    public static final int HOST_ACTIVITY_STARTED = 11;
    public static final int HOST_ACTIVITY_ENDED = 12;

    public static final int START_EVENT = 13;
    public static final int END_EVENT = 14;

    public static final int SEND_NOW = 15;

    public static final int DOWN_CAPACITY_MEASUREMENT = 101;
    public static final int DOWN_CAPACITY_MEASUREMENTS = 103;

    public static final int UP_CAPACITY_MEASUREMENT = 102;
    public static final int UP_CAPACITY_MEASUREMENTS = 104;

    public static final int NETWORK_STATUS = 100;

    public static final int CELL_HISTORY = 107;
    public static final int SIGNAL_STRENGTH_HISTORY = 108;
    public static final int WIFI_HISTORY = 106;

    /**
     * FOO sits well apart from the other ranges at 1000, and getKey has no key for it.
     */
    public static final int FOO = 1000;

    public static final int OPTIONAL_1 = 200;
    public static final int OPTIONAL_2 = 201;
    public static final int OPTIONAL_3 = 203;

    /**
     * getKey returns a lowercase key for only fourteen of the codes. Any other code falls through
     * the switch to null. That includes MSG_REGISTER_CLIENT, STOP_SERVICE, MONITOR_STATUS and the
     * history codes. For example, getKey(101) returns "down_capacity_measurement", while getKey(1)
     * returns null. Callers must handle null.
     */
    public static String getKey(int what) {
        // The codes used as case labels must stay distinct from one another. A duplicate constant
        // value in a switch fails to compile.
        switch (what) {
            case Messages.CONTINUE_MONITORING:
                return "continue_monitoring";
            case Messages.PAUSE_MONITORING:
                return "pause_monitoring";
            case Messages.UP_CAPACITY_MEASUREMENT:
                return "up_capacity_measurement";
            case Messages.DOWN_CAPACITY_MEASUREMENT:
                return "down_capacity_measurement";
            case Messages.NETWORK_STATUS:
                return "network_status";
            // The three GET_ALL keys are plural, "measurements", even though the constant names
            // for them are singular.
            case Messages.GET_ALL_UP_CAPACITY_MEASUREMENT:
                return "get_all_up_capacity_measurements";
            case Messages.GET_ALL_DOWN_CAPACITY_MEASUREMENT:
                return "get_all_down_capacity_measurements";
            case Messages.GET_ALL_CAPACITY_MEASUREMENT:
                return "get_all_capacity_measurements";
            case Messages.DOWN_CAPACITY_MEASUREMENTS:
                return "down_capacity_measurements";
            case Messages.UP_CAPACITY_MEASUREMENTS:
                return "up_capacity_measurements";
            case Messages.SEND_NOW:
                return "send_now";
            case Messages.OPTIONAL_1:
                return "optional_1";
            case Messages.OPTIONAL_2:
                return "optional_2";
            case Messages.OPTIONAL_3:
                return "optional_3";

        }
        return null;
    }

}
