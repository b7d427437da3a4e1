// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection from Firebase
// Performance Monitoring, which is not available to this build. The real class wraps a
// connection so its traffic is measured; this stand-in measures nothing and hands back the
// connection it was given, so callers keep using the real URLConnection.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /** Returns {@code connection} itself (callers cast it, e.g. to HttpsURLConnection). */
    public static Object instrument(Object connection) {
        return connection;
    }
}
