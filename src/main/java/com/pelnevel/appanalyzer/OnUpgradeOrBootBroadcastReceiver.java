/*
 * Restarts the SDK through PelnevelSDK.startFromBroadcastReceiver after the device boots or after
 * this app is replaced. A generic package-replaced broadcast counts only when its data URI names
 * this app's own package. Any exception is logged, so the receiver never throws.
 */
package com.pelnevel.appanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OnUpgradeOrBootBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "OnUpgradeOrBootBroadcastReceiver";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            String action = intent.getAction();
            Uri uri = intent.getData();
            if (action != null && (action.equals(Intent.ACTION_PACKAGE_REPLACED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))) {
                Log.i(TAG, "Updated");

                if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                    // Sent only to the replaced app itself, and without a data URI.
                    PelnevelSDK.startFromBroadcastReceiver(ctx);
                } else if (uri != null) {
                    // Package broadcasts carry a package: URI whose scheme-specific part is the
                    // package name; it is compared with this app's own because the broadcast fires
                    // for any replaced package.
                    String packageName = uri.getSchemeSpecificPart();

                    if (ctx.getPackageName().equals(packageName)) {
                        PelnevelSDK.startFromBroadcastReceiver(ctx);
                    }
                }
            } else if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                Log.i(TAG, "Booted");
                PelnevelSDK.startFromBroadcastReceiver(ctx);
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

}
