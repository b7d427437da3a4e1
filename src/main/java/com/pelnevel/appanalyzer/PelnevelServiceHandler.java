package com.pelnevel.appanalyzer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Static facade of deprecated entry points. Most of them forward straight to PelnevelAppAnalyzer,
 * and the private constructor blocks instances.
 */
public class PelnevelServiceHandler {

	private static final String TAG = "PelnevelServiceHandler";

	private PelnevelServiceHandler() {}

	/**
	 * Sets the foreground service notification settings.
	 * @param context Context to access application resources.
	 * @param statusText String to show as foreground service main notification status text.
	 * @param smallIcon Integer id of small icon to show in Android status bar.
	 * @param largeIcon Integer id of large icon to show in Android foreground service main notification.
	 * @param channelName name of the notification channel.
	 * @deprecated Please use {@link PelnevelAppAnalyzer#setNotificationSettings(Context, String, Integer, Integer, String)} instead.
	 */
	@Deprecated
	public static void setNotificationSettings(@NonNull Context context, @NonNull String statusText,
									    @Nullable @DrawableRes Integer smallIcon, @Nullable @DrawableRes Integer largeIcon, @Nullable String channelName) {
		PelnevelAppAnalyzer.setNotificationSettings(context, statusText, smallIcon, largeIcon, channelName);
	}

	/**
	 * Starts Pelnevel tracker.
	 * @param context Context of the application.
	 * @param updateSettingsFile indicate if settings need to be updated.
	 * @param runAsJobService indicate if service should be run as job service or not
	 * @param workManager intent used to start the service
	 * @deprecated Please use {@link PelnevelAppAnalyzer#startTracker(Context, boolean, boolean, Intent)} instead.
	 */
	@Deprecated
	public static void startTracker(Context context, boolean updateSettingsFile, boolean runAsJobService, Intent workManager) {
		PelnevelAppAnalyzer.startTracker(context, updateSettingsFile, runAsJobService, workManager);
	}

	/**
	 * Starts Pelnevel tracker without updating settings.
	 * @param context Context of the application.
	 * @deprecated Please use {@link PelnevelAppAnalyzer#startTracker(Context, boolean, boolean, Intent)} instead.
	 */
	@Deprecated
	public static void startTracker( Application context) {
		startTracker(context, false);
	}

	/**
	 * Set initialization listener and start Pelnevel tracker, using the stored job service preference.
	 * @param context Context of the application.
	 * @param updateSettingsFile indicate if settings need to be updated.
	 * @deprecated Please use {@link PelnevelAppAnalyzer#startTracker(Context, boolean, boolean, Intent)} instead.
	 */
	@Deprecated
	public static void startTracker( Application context, boolean updateSettingsFile) {
		// The stored "runAsJobService" preference defaults to false here, but to true in
		// startTrackerFromBroadcastReceiver.
		SharedPreferences jobService = Util.getJobServicePreferences(context.getApplicationContext());
		final Context appContext = context.getApplicationContext();
		// The lifecycle listener is created and registered on the Application only when none
		// exists yet.
		if (PelnevelAppAnalyzer.hostApplicationListener == null) {
			PelnevelAppAnalyzer.hostApplicationListener = new HostApplicationListener(appContext);
			context.registerActivityLifecycleCallbacks(PelnevelAppAnalyzer.hostApplicationListener);
		}
		// Boolean.valueOf selects the Boolean overload, which then starts with a null intent.
		startTracker(context, updateSettingsFile, Boolean.valueOf(jobService.getBoolean("runAsJobService", false)));
	}

	/**
	 * Set initialization listener and start Pelnevel tracker, using the stored job service preference.
	 * @param context Context of the application.
	 * @param updateSettingsFile indicate if settings need to be updated.
	 * @param workManager intent used to start the service
	 * @deprecated Please use {@link PelnevelAppAnalyzer#startTracker(Context, boolean, boolean, Intent)} instead.
	 */
	@Deprecated
	public static void startTracker( Application context, boolean updateSettingsFile, Intent workManager) {
		SharedPreferences jobService = Util.getJobServicePreferences(context.getApplicationContext());
		final Context appContext = context.getApplicationContext();
		if (PelnevelAppAnalyzer.hostApplicationListener == null) {
			PelnevelAppAnalyzer.hostApplicationListener = new HostApplicationListener(appContext);
			context.registerActivityLifecycleCallbacks(PelnevelAppAnalyzer.hostApplicationListener);
		}
		// The argument is typed Context, so this resolves to the public Context overload that
		// forwards to PelnevelAppAnalyzer, not back into an Application overload.
		startTracker(context.getApplicationContext(), updateSettingsFile, jobService.getBoolean("runAsJobService", false), workManager);
	}

	/**
	 * Set initialization listener and start Pelnevel tracker.
	 * @param context Context of the application.
	 * @param updateSettingsFile indicate if settings need to be updated.
	 * @param runAsJobService indicate if service should be run as job service or not
	 * @param workManager intent used to start the service
	 * @deprecated Please use {@link PelnevelAppAnalyzer#startTracker(Context, boolean, boolean, Intent)} instead.
	 */
	@Deprecated
	static void startTracker( Application context, boolean updateSettingsFile, boolean runAsJobService, Intent workManager) {
		final Context appContext = context.getApplicationContext();
		if (PelnevelAppAnalyzer.hostApplicationListener == null) {
			PelnevelAppAnalyzer.hostApplicationListener = new HostApplicationListener(appContext);
			context.registerActivityLifecycleCallbacks(PelnevelAppAnalyzer.hostApplicationListener);
		}
		// appContext is a Context, so this reaches the forwarding overload instead of recursing
		// into this method.
		startTracker(appContext, updateSettingsFile, runAsJobService, workManager);
	}


	/**
	 * Set initialization listener and start Pelnevel tracker.
	 * @param context Context of the application.
	 * @param updateSettingsFile indicate if settings need to be updated.
	 * @param runAsJobService indicate if service should be run as job service or not
	 * @deprecated Please use {@link PelnevelAppAnalyzer#startTracker(Context, boolean, boolean, Intent)} instead.
	 */
	@Deprecated
	public static void startTracker(Application context, boolean updateSettingsFile, Boolean runAsJobService) {
		// The Boolean is unboxed here, so passing null throws NullPointerException.
		startTracker(context, updateSettingsFile, runAsJobService, null);
	}

	/**
	 * Starts Pelnevel tracker as job service.
	 * @param context Application to start the tracker for.
	 * @deprecated Please use {@link PelnevelAppAnalyzer#startTracker(Context, boolean, boolean, Intent)} instead.
	 */
	@Deprecated
	public static void startMonitorInBackground(Application context) {
		// Autoboxing of true selects the Boolean overload, so the tracker starts as a job service
		// with no intent.
		PelnevelServiceHandler.startTracker(context, false, true);
	}

	/**
	 * Returns whether the service is reported running right after the start request, and false if
	 * starting threw. A failed listener registration, such as a failed cast to Application, is
	 * only logged and the start continues.
	 */
	private static boolean startTracker( Context context, Intent workManager ) {
		try {
			if (PelnevelAppAnalyzer.hostApplicationListener == null) {
				PelnevelAppAnalyzer.hostApplicationListener = new HostApplicationListener(context);
				((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(PelnevelAppAnalyzer.hostApplicationListener);
			}
		} catch (Exception e) {
			Log.w(TAG, e.toString());
		}
		Intent service = workManager;
		boolean runAsJobService = false;
		// With no intent, a default service intent with settingsChanged=false is built and
		// runAsJobService stays false. Otherwise the flag is read from the supplied intent's
		// extra.
		if (workManager == null) {
			service = getServiceIntent(context);
			service.putExtra("settingsChanged", false);
		} else {
			runAsJobService = workManager.getBooleanExtra("runAsJobService", false);
		}
		boolean running = false;
		try {
			// From API 26, a non-job start must go through startForegroundService.
			if (android.os.Build.VERSION.SDK_INT >= 26 && !runAsJobService) {
				startServiceInForeground(context, service);
			}
			else {
				context.startService(service);
			}
			// startService is asynchronous, so this check can still report false for a service
			// that is starting.
			running = isMyServiceRunning(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return running;
	}

	static boolean startTrackerFromBroadcastReceiver(Context context) {
		SharedPreferences jobService = Util.getJobServicePreferences(context.getApplicationContext());

		// From API 26, when the preference is set or absent (it defaults to true here), this
		// returns false without starting anything.
		if (android.os.Build.VERSION.SDK_INT >= 26 && jobService.getBoolean("runAsJobService",true)) {
			return false;
		}

		Intent service = getServiceIntent(context);
		service.putExtra("settingsChanged", false);
		return startTracker(context, service);
	}

	/**
	 * Set Event to Pelnevel SDK.
	 * @param eventName Name of the event
	 * @param timeOfEvent  System time in milliseconds when event happened.
	 * @deprecated Please use {@link PelnevelAppAnalyzer#startEvent(String, long)} instead.
	 */
	@Deprecated
	public static void startEvent(@NonNull String eventName, long timeOfEvent) {
		PelnevelAppAnalyzer.startEvent(eventName, timeOfEvent);
	}

	/**
	 * Set Event to Pelnevel SDK.
	 * @param eventName name of the event
	 * @deprecated Please use {@link PelnevelAppAnalyzer#startEvent(String, long)} instead.
	 */
	@Deprecated
	public static void startEvent(@NonNull String eventName) {
		PelnevelAppAnalyzer.startEvent(eventName, -1);
	}

	/**
	 * End Event in Pelnevel SDK.
	 * @param eventName name of the event
	 * @deprecated Please use {@link PelnevelAppAnalyzer#endEvent(String)} instead.
	 */
	@Deprecated
	public static void endEvent(@NonNull String eventName) {
		PelnevelAppAnalyzer.endEvent(eventName);
	}

	/**
	 * startForegroundService exists only from API 26, and the only caller reaches it behind that
	 * check.
	 */
	private static void startServiceInForeground(Context context, Intent service) {
		context.startForegroundService(service);
	}

	/**
	 * Get Pelnevel SDK installation ID.
	 * @param context Context to access application resources.
	 * @return Installation ID of Pelnevel SDK.
	 * @deprecated Please use {@link PelnevelAppAnalyzer#getInstallationId(Context)} instead.
	 */
	@Deprecated
	public static String getInstallationId( @NonNull Context context ) {
		return PelnevelAppAnalyzer.getInstallationId(context);
	}

	/**
	 * @deprecated Please use {@link PelnevelAppAnalyzer#getInstallationNumber(Context)} instead.
	 */
	@Deprecated
	public static int getInstallationNumber( @NonNull Context context ) {
		return PelnevelAppAnalyzer.getInstallationNumber(context);
	}

	/**
	 * @deprecated Please use {@link PelnevelAppAnalyzer#getLicenseKey()} instead.
	 */
	@Deprecated
	public static String getLicenseKey() {
		return PelnevelAppAnalyzer.getLicenseKey();
	}


	/**
	 * @deprecated Please use {@link PelnevelAppAnalyzer#getPrivacyPolicyUrl()} instead.
	 */
	@Deprecated
	public static String getPrivacyPolicyUrl() {
		return PelnevelAppAnalyzer.getPrivacyPolicyUrl();
	}

	/**
	 * @deprecated Please use {@link PelnevelAppAnalyzer#sendResultsNow()} instead.
	 */
	@Deprecated
	public static void sendResultsNow() {
		PelnevelAppAnalyzer.sendResultsNow();
	}

	static void notifyHostActivityStart(Context context, Activity activity) {
	}

	static void notifyHostActivityStop(Context context, Activity activity, boolean isChangingConfig) {
	}

	/**
	 *
	 * @param context Context to access application resources.
	 * @return returns intent to start the tracker service
	 * @deprecated Please use {@link PelnevelAppAnalyzer#getServiceIntent(Context)} instead.
	 */
	@Deprecated
	public static Intent getServiceIntent(@NonNull Context context) {
		return PelnevelAppAnalyzer.getServiceIntent(context);
	}

	/**
	 *
	 * @param context Context to access application resources.
	 * @return returns true if our service is running
	 * @deprecated Please use {@link PelnevelAppAnalyzer#isPelnevelServiceRunning(Context, boolean)} instead.
	 */
	@Deprecated
	public static boolean isMyServiceRunning(@NonNull Context context) {
		return PelnevelAppAnalyzer.isPelnevelServiceRunning(context, false);
	}

	/**
	 * Get information about wifi connection.
	 * Results will be given via {@link PelnevelAppAnalyzer.ResultListener}.
	 * @param context Context to access application resources.
	 * @param connectionRequester instance that receives results.
	 * @deprecated Please use {@link PelnevelAppAnalyzer#getWifiConnectionInfo(Context, PelnevelAppAnalyzer.ResultListener)} instead.
	 */
	@Deprecated
	public static void getWifiConnectionInfo(@NonNull Context context, @NonNull PelnevelAppAnalyzer.ResultListener<WifiConnectionInfo> connectionRequester) {
		PelnevelAppAnalyzer.getWifiConnectionInfo(context, connectionRequester);
	}

}
