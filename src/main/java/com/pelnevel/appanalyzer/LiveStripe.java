/*
 * Shows a small translucent overlay above other apps with the current download and upload speeds,
 * radio technology and signal strength, placed at one of six screen positions. A single lazily
 * created instance keeps the latest speeds, technology and signal. Scan callbacks and connectivity
 * callbacks update that state and push it to the HUDView, which applies every change on the main
 * thread. onStart reads the placement and adds the view, setPlacement moves or removes it, and
 * onShutdown removes it. Placement values 1 to 6 enable the overlay; any other value disables it.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class LiveStripe {
    private static final String TAG = "LiveStrip";
    /**
     * Volatile, and written only inside the synchronized getInstance.
     */
    private static volatile LiveStripe INSTANCE;
    private boolean optShowMonitorOnlyOnBWEstimate;
    private int optHudLocation;
    Context ctx;
    private WindowManager wmgr;
    private WindowManager.LayoutParams overlayParams;
    private HUDView overlayView;
    private boolean enabled;
    private static final int WIFI_LOWER_LIMIT = 3000;
    private long lastPermissionCheck;
    private final long checkInterval = 15 * 1000;
    private int signalStrength;
    private String tech;
    private double dspeed;
    private double uspeed;
    private double dest;
    private double uest;

    /**
     * The instance keeps the first context it is given; the context passed on later calls is
     * ignored.
     */
    static synchronized LiveStripe getInstance(Context context){
        if(INSTANCE == null){
            INSTANCE = new LiveStripe(context);
        }
        return INSTANCE;
    }

    private LiveStripe(Context context) {
        lastPermissionCheck = 0;
        ctx = context;
        wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }


    /**
     * Example: 0 or 7 disables the overlay, resets the location to 0 and removes the view. Passing
     * 3 while already at 3 does nothing. Passing 5 while at 3 removes the view and adds a new one
     * with bottom-end gravity.
     */
    void setPlacement(int placement) {
        Log.d(TAG,"Setting placement");
        enabled = placement > 0 && placement < 7;
        if(!enabled){
            this.optHudLocation = 0;
            removeOverlayView();
        }
        if (enabled && this.optHudLocation != placement) {
            this.optHudLocation = placement;
            // Removing first means setUpOverlayView takes its addView branch with the new gravity.
            removeOverlayView();
            setUpOverlayView();
        }
    }

    private void showOverlayView() {
        if (overlayView != null) overlayView.show();
    }

    private void hideOverlayView() {
        if (overlayView != null) overlayView.hide();
    }

    /**
     * Clearing the reference prevents a second removeView for a view that is no longer attached.
     */
    void removeOverlayView() {
        if (overlayView != null) {
            wmgr.removeView(overlayView);
            overlayView = null;
        }
    }

    private void setOverlayInfo(double downSpeed, double upSpeed, double downEst, double upEst, final String tech, int signal_value) {
        if (overlayView != null) {
            NetInfo.isWifiConnected();
            // vis is always true here, so any update makes the overlay visible again, even after
            // onScanIdle or onScanStop hid it.
            overlayView.setOverlayInfo(downSpeed, upSpeed, downEst, upEst, tech, signal_value, true);
        }
    }


    private void setUpOverlayView() {
        long time = Time.getMonotonicTimeInMillis();

        if (enabled) {
            lastPermissionCheck = time;
            // Without overlay permission no view is added; overlayView stays null, and every later
            // show, hide or update does nothing.
            if (!android.provider.Settings.canDrawOverlays(ctx)) {
                Log.d(TAG, "No permission to show live stripe / live stripe disabled");
                return;
            }
            final int type;
            // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY; older releases take
            // TYPE_SYSTEM_OVERLAY.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            } else {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            // Not focusable and not touchable, so all input goes to the apps underneath.
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

            // Positions 1 to 3 sit along the top edge and 4 to 6 along the bottom, each at start,
            // end or center; anything else falls back to top-center.
            switch (optHudLocation) {
                case 1:
                    overlayParams.gravity = Gravity.TOP | Gravity.START;
                    break;
                case 2:
                    overlayParams.gravity = Gravity.TOP | Gravity.END;
                    break;
                case 3:
                    overlayParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    break;
                case 4:
                    overlayParams.gravity = Gravity.BOTTOM | Gravity.START;
                    break;
                case 5:
                    overlayParams.gravity = Gravity.BOTTOM | Gravity.END;
                    break;
                case 6:
                    overlayParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    break;
                default:
                    overlayParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    break;
            }

            // The update branch handles a repeated onStart while the view is already attached.
            if (overlayView == null) {
                overlayView = new HUDView(ctx);
                wmgr.addView(overlayView, overlayParams);
            } else {
                wmgr.updateViewLayout(overlayView, overlayParams);
            }
            Log.d("Strip", "initializing strip");
        }
    }

    /**
     * Inflates the hud layout into a vertical bar. Every change is posted to a main-looper
     * handler, so the methods may be called from any thread.
     */
    class HUDView extends LinearLayout {
        private static final String downloadPrefix = "\u2193 ";
        private static final String uploadPrefix = "\u2191 ";
        private TextView textD;
        private TextView textU;
        private TextView textTech;
        private TextView textSignal;
        private ImageView iconD;
        private ImageView iconU;
        private Handler UIthread;


        public HUDView(Context context) {
            super(context);
            UIthread = new Handler(context.getMainLooper());
            this.setOrientation(LinearLayout.VERTICAL);

            this.setGravity(Gravity.CENTER_VERTICAL);//center-left for text icons

            this.setBackgroundColor(Color.BLACK);
            // An alpha of 135 out of 255 makes the black background about 53% opaque.
            this.getBackground().setAlpha(135);
            // Starts hidden until the first info update or show.
            this.setVisibility(View.GONE);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.hud, this, true);

            textD = ((TextView) findViewById(R.id.downText));
            textU = ((TextView) findViewById(R.id.upText));
            iconD = ((ImageView) findViewById(R.id.dwarning));
            iconU = ((ImageView) findViewById(R.id.uwarning));
            textTech = (TextView) findViewById(R.id.techText);
            textSignal = (TextView) findViewById(R.id.signalText);

            textD.setText("↓ " + Util.formatSpeed(0));
            textU.setText("↑ " + Util.formatSpeed(0));


        }

        public void setOverlayInfo(final double downSpeed, final double upSpeed, final double downEst, final double upEst, final String tech, final int signal_value, final boolean vis) {
            UIthread.post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(vis ? View.VISIBLE : GONE);
                    // A nonzero estimate shows the warning icon and bolds the text; the speed text
                    // is the same in both branches.
                    if (downEst != 0) {
                        iconD.setVisibility(View.VISIBLE);
                        textD.setTypeface(null, Typeface.BOLD);
                        textD.setText(downloadPrefix + Util.formatSpeed(downSpeed));
                    } else {
                        iconD.setVisibility(GONE);
                        textD.setTypeface(null, Typeface.NORMAL);
                        textD.setText(downloadPrefix + Util.formatSpeed(downSpeed));
                    }

                    if (upEst != 0) {
                        iconU.setVisibility(View.VISIBLE);
                        textU.setTypeface(null, Typeface.BOLD);
                        textU.setText(uploadPrefix + Util.formatSpeed(upSpeed));
                    } else {
                        iconU.setVisibility(GONE);
                        textU.setTypeface(null, Typeface.NORMAL);
                        textU.setText(uploadPrefix + Util.formatSpeed(upSpeed));
                    }
                    // Only a negative value is shown, as dBm, for example -85 becomes "-85dBm".
                    // Zero or positive values, such as the 1 set on Wi-Fi disconnect, hide the
                    // field.
                    if (signal_value < 0) {
                        textSignal.setText(signal_value + "dBm");
                        textSignal.setWidth(46);
                        textSignal.setVisibility(View.VISIBLE);
                    } else {
                        textSignal.setText("");
                        textSignal.setWidth(0);
                        textSignal.setVisibility(View.GONE);
                    }

                    if (tech != null && !tech.isEmpty()) {
                        // Width in pixels follows the label length: "5G" (2) gets 16, "LTE" or
                        // "Wi-Fi" (3 to 5) get 32, and longer labels get 40.
                        int width = 0;
                        final int len = tech.length();
                        if (len <= 2) {
                            width = 16;
                        } else if (len <= 5) {
                            width = 32;
                        } else {
                            width = 40;
                        }
                        textTech.setText(tech);
                        textTech.setWidth(width);
                        textTech.setVisibility(View.VISIBLE);
                        textTech.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        textTech.setText("");
                        textTech.setWidth(0);
                        textTech.setVisibility(View.GONE);
                    }
                }
            });
        }

        public void hide() {
            UIthread.post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.GONE);
                }
            });
        }

        public void show() {
            UIthread.post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * Reads the saved placement and enables the overlay only for values 1 to 6, then tries to add
     * the view.
     */
    public void onStart() {
        optShowMonitorOnlyOnBWEstimate = false;
        optHudLocation = InternalSettings.getHUDPlacement();
        enabled = optHudLocation > 0 && optHudLocation < 7;
        setUpOverlayView();
    }

    /**
     * Hides the view but keeps the stored values; the next onScanUpdate shows it again.
     */
    public void onScanIdle() {
        hideOverlayView();
        return;
    }

    /**
     * The speeds are stored so that later signal and Wi-Fi callbacks can redraw with the latest
     * numbers.
     */
    public void onScanUpdate(double dspeed, double uspeed, double dest, double uest) {

        this.dspeed = dspeed;
        this.uspeed = uspeed;
        this.dest = dest;
        this.uest = uest;
        setOverlayInfo(dspeed, uspeed, dest, uest, tech, signalStrength);
        return;
    }

    public void onSignalStrengthUpdate(int signal_value, String tech) {
        Log.d(TAG,"onSignalStrengthUpdate, wifiConnected: " + wifiConnected);
        // While Wi-Fi is connected, cellular updates are ignored so the overlay keeps showing
        // "Wi-Fi".
        if (wifiConnected) {
            return;
        }
        this.signalStrength = signal_value;
        this.tech = tech;
        setOverlayInfo(dspeed, uspeed, dest, uest, tech, signalStrength);
        return;
    }

    private boolean wifiConnected = false;
    public void onWifiConnected() {
        wifiConnected = true;
        // The Wi-Fi signal is read once on connect and not refreshed afterwards.
        this.signalStrength = NetInfo.getWifiSignalStrength();
        this.tech = "Wi-Fi";
        Log.d(TAG, "onWifiConnected");
        setOverlayInfo(dspeed, uspeed, dest, uest, tech, signalStrength);
    }

    public void onWifiDisconnected() {
        // A disconnect without an earlier connect is ignored, so the current cellular readings are
        // not cleared.
        if(!wifiConnected){
            return;
        }
        Log.d(TAG, "onWifiDisconnected");
        wifiConnected = false;
        // 1 is non-negative and the technology is empty, so both the signal and technology fields
        // are hidden.
        this.signalStrength = 1;
        this.tech = "";
        setOverlayInfo(dspeed, uspeed, dest, uest, "", signalStrength);
    }

    public void onScanStop() {
        hideOverlayView();
    }

    /**
     * The singleton stays alive, so a later onStart can add the view again.
     */
    public void onShutdown() {
        removeOverlayView();
    }
}
