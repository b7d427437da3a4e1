// Stand-in for com.google.firebase.analytics.FirebaseAnalytics from Firebase Analytics, which is
// not available to this build. Only getInstance(Context) is called by the project; this
// stand-in records and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.Objects;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /** Returns the single per-process instance, creating it on first use. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Objects.requireNonNull(context, "context");
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
