// Stand-in for org.devio.rn.splashscreen.SplashScreen from react-native-splash-screen, which is
// not available to this build. show(Activity) shows the app's launch_screen layout in a
// full-screen dialog that cannot be cancelled.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

public final class SplashScreen {

    private static final String TAG = "SplashScreen";

    private SplashScreen() {
    }

    public static void show(Activity activity) {
        int layoutId = activity.getResources().getIdentifier("launch_screen", "layout",
                activity.getPackageName());
        if (layoutId == 0) {
            Log.w(TAG, "No layout launch_screen in " + activity.getPackageName());
            return;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layoutId);
        dialog.setCancelable(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
