/*
 * Keeps the host application record saved and reported. The constructor moves any file from the
 * old data directory, loads the stored record and puts its id into the static counter, then builds
 * a fresh record from the Context. If the fresh record differs, it gets the next id and is saved
 * and reported. Otherwise the stored record is reported again only when the internal setting asks
 * for it, and that request is then cleared.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class HostApplicationLogic {

    private static String TAG = "HostApplicationLogic";
    /**
     * Id counter; with nothing loaded the first record gets 100, and a loaded id of 104 gives the
     * next changed record 105.
     */
    private static int hostApplicationId = 99;

    private HostApplication hostApplication;
    private String fileName;
    private Reporter reporter;
    private SharedPreferences sharedPreferences;


    HostApplicationLogic(Context context, Reporter reporter) {
        this.reporter = reporter;
        this.fileName = context.getFilesDir() + "/pelnevel_qoe_monitor/data/" + "HostApplication.bin";
        saveToNewFileIfOldExists(context);
        try {
            hostApplication = (HostApplication) Util.loadObjectFromDisk(fileName);
            Log.d(TAG, hostApplication.toString());
        }
        catch (Exception e)
        {
            // A missing or unreadable file leaves hostApplication null, which makes
            // updateHostApplication create and report a new record.
            Log.w(TAG, e.toString());
        }
        if(hostApplication != null) {
            hostApplicationId = hostApplication.getHostApplicationId();
        }
        else {
            Log.w(TAG, "HostApplication was null");
        }

        this.sharedPreferences = Util.getSharedpreferences(context);
        if(!updateHostApplication(context) && InternalSettings.shouldReportHostApplication()) {
            reporter.report(hostApplication, true);
            InternalSettings.setReportHostApplication(false, context);
        }
    }

    private void saveToNewFileIfOldExists(Context context) {
        String oldFileName = context.getFilesDir() + "/data/" + "HostApplication.bin";
        File oldFile = new File(oldFileName);
        File newFile = new File(this.fileName);
        // The old file is copied only when no new file exists yet, and it is deleted in both
        // branches, so the move happens once.
        if(oldFile.exists() && !newFile.exists()) {
            HostApplication hostApplicationOld = (HostApplication) Util.loadObjectFromDisk(oldFileName);
            if(hostApplicationOld != null)
                Util.saveObjectToDisk(hostApplicationOld, this.fileName);
            oldFile.delete();
        }
        else if(oldFile.exists())
            oldFile.delete();
    }


    boolean updateHostApplication(Context context) {
        HostApplication newHostApplication = new HostApplication(context);
        if(hostApplication != null && hostApplication.equals(newHostApplication))
            return false;
        newHostApplication.setHostApplicationId(++hostApplicationId);
        hostApplication = newHostApplication;
        Util.saveObjectToDisk(hostApplication, fileName);
        reporter.report(hostApplication, true);
        return true;
    }

    void report() {
            reporter.report(hostApplication, true);
    }

    HostApplication getHostApplication() {
        return hostApplication;
    }

    static int getHostApplicationId() {
        return hostApplicationId;
    }
}
