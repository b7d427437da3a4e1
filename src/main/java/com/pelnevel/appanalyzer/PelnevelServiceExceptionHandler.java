/*
 * Records crashes as the process-wide uncaught exception handler. Depending on
 * InternalSettings.saveExceptions, it either writes a JSON error report to a file under the app's
 * files directory or only logs the exception. The report holds device fields, wall-clock time and
 * the stack trace. It then passes the exception on to the handler it displaced. Report files are
 * named by monotonic milliseconds, so two crashes in the same millisecond would share a name.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

class PelnevelServiceExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String TAG = "ExceptionHandler";

    private Context context;

    private final Thread.UncaughtExceptionHandler previousHandler;

    PelnevelServiceExceptionHandler(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Each service start installs a new handler, so an earlier one is skipped, not chained.
        this.previousHandler = current instanceof PelnevelServiceExceptionHandler
                ? ((PelnevelServiceExceptionHandler) current).previousHandler : current;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The same flag is read again inside saveExecptionToDisk before anything is written.
        if (InternalSettings.saveExceptions) {
            saveExecptionToDisk(e);
        } else {
           Log.e(TAG, "Exception: " +e.toString());
        }
        // Forwarding after the report keeps whatever crash behaviour the earlier handler provides.
        // With no earlier handler, handling ends here.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }

    private void saveExecptionToDisk(Throwable exceptionThrown) {
        Log.d( TAG, "Caught uncaught exception");
        if (InternalSettings.saveExceptions) {
            saveExceptionToDisk( exceptionThrown);
        } else {
            Log.w( TAG, "Exception: " +exceptionThrown.toString());
        }
    }


    private void saveExceptionToDisk( Throwable exceptionThrown ) {
        // The directory is not created here. If it is missing, createNewFile throws, and the
        // method logs and returns without writing a report.
        File file = new File(context.getFilesDir()+"/pelnevel_qoe_monitor/error_reports/", "error_"+Time.getMonotonicTimeInMillis()+".json");
        boolean fileCreated = true;
        // If a file with this name already exists, fileCreated stays true and the file is
        // overwritten.
        if(!file.exists()){
            try {
                fileCreated = file.createNewFile();
            } catch (Exception e) {
                Log.w( TAG, "Failed to create error file: "+e.toString() );
                return;
            }

        }

        if (!fileCreated) return;

        try {
            FileOutputStream fos = new FileOutputStream(file);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // printStackTrace into a StringWriter turns the whole trace, including its causes,
            // into one string for both the log and the report.
            exceptionThrown.printStackTrace(pw);
            String stackTrace = sw.toString();
            Log.e( TAG, stackTrace);
            fos.write(createErrorReportJSON(stackTrace).getBytes());
            fos.close();
        } catch (Exception e) {
            Log.w( TAG, "Failed to write error file: "+e.toString() );
        }
    }

    private String createErrorReportJSON( String stackTrace) {
        JSONObject jsonObject = new JSONObject();
        tryToPutStringToJsonObject(jsonObject, "manufacturer", Build.MANUFACTURER);
        tryToPutStringToJsonObject(jsonObject, "device", Build.MODEL);
        tryToPutStringToJsonObject(jsonObject, "time", Long.toString(Time.getWallClockTimeInMillis()));
        tryToPutStringToJsonObject(jsonObject, "sdkVersion", "2.6.14");
        tryToPutStringToJsonObject(jsonObject, "androidVersion", Integer.toString(Build.VERSION.SDK_INT));
        tryToPutStringToJsonObject(jsonObject, "error", stackTrace);
        return jsonObject.toString();
    }

    /**
     * A failure on one field is swallowed, so the remaining fields are still added to the report.
     */
    private void tryToPutStringToJsonObject(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (Exception ignored) {
        }
    }

}
