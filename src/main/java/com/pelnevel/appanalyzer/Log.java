/*
 * Wraps android.util.Log with one on/off switch per level. Error and info are always on, while
 * debug, warn, verbose and wtf follow InternalSettings.debugMode as read when this class is
 * initialized. enable() turns every level on for the rest of the process. The three-argument
 * overloads prefix the message with "[module]: " and delegate to the two-argument forms, so they
 * obey the same switches.
 */
package com.pelnevel.appanalyzer;

class Log {
    private static boolean enabled = InternalSettings.debugMode;
    private static boolean D = InternalSettings.debugMode;
    private static boolean E = true;
    private static boolean I = true;
    private static boolean W = InternalSettings.debugMode;
    private static boolean V = InternalSettings.debugMode;
    private static boolean WTF = InternalSettings.debugMode;


    public static void d(String tag, String module, String msg) {
        d(tag, "[" + module + "]: " + msg);
    }

    public static void e(String tag, String module, String msg) {
        e(tag, "[" + module + "]: " + msg);
    }

    public static void i(String tag, String module, String msg) {
        i(tag, "[" + module + "]: " + msg);
    }

    public static void w(String tag, String module, String msg) {
        w(tag, "[" + module + "]: " + msg);
    }

    public static void wtf(String tag, String module, String msg) {
        wtf(tag, "[" + module + "]: " + msg);
    }

    /**
     * Dropped silently when D is false, which is the case whenever debugMode was false at class
     * init and enable() has not been called.
     */
    public static void d(String tag, String msg) {
        if(D)
            android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if(E)
            android.util.Log.e(tag, msg);
    }

    /**
     * Only the exception's toString is logged, without a stack trace.
     */
    public static void e(String tag, Exception e) {
        if(E)
            android.util.Log.e(tag, e.toString());
    }

    public static void i(String tag, String msg) {
        if(I)
            android.util.Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        if(V)
            android.util.Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if(W)
            android.util.Log.w(tag, msg);
    }

    public static void wtf(String tag, String msg) {
        if(WTF)
            android.util.Log.wtf(tag, msg);
    }

    // Enables all log levels
    static void enable() {
        // The switches are static and nothing in this class turns them off again, so this lasts
        // for the process.
        enabled = true;
        D = true;
        E = true;
        I = true;
        W = true;
        V = true;
        WTF = true;
    }
}
