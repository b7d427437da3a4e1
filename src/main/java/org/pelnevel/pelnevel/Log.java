/*
 * Routes logging through android.util.Log with a fixed on/off switch per level. Because
 * DEBUG_ENABLED is false, every d() call produces no output.
 */
package org.pelnevel.pelnevel;

public class Log {
    /**
     * Nothing changes these switches at runtime, so changing a level's output takes a rebuild.
     */
    private static final Boolean DEBUG_ENABLED = false;
    private static final Boolean VERBOSE_ENABLED = true;
    private static final Boolean INFO_ENABLED = true;
    private static final Boolean ERROR_ENABLED = true;
    private static final Boolean WARN_ENABLED = true;
    private static final Boolean WTF = true;

    /**
     * MainActivity's lifecycle and receiver messages go through here, so they are silent as built.
     */
    static void d(String tag, String description) {
        if (DEBUG_ENABLED) {
            android.util.Log.d(tag, description);
        }
    }

    static void v(String tag, String description) {
        if (VERBOSE_ENABLED) {
            android.util.Log.wtf(tag, description);
        }
    }

    static void i(String tag, String description) {
        if (INFO_ENABLED) {
            android.util.Log.w(tag, description);
        }
    }

    static void e(String tag, String description) {
        if (ERROR_ENABLED) {
            android.util.Log.e(tag, description);
        }
    }

    static void w(String tag, String description) {
        if (WARN_ENABLED) {
            android.util.Log.w(tag, description);
        }
    }


    static void wtf(String tag, String description) {
        if (WTF) {
            android.util.Log.wtf(tag, description);
        }
    }
}
