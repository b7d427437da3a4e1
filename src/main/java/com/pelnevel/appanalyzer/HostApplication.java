/*
 * Describes the installed host app as a Serializable record typed "host_application", which
 * HostApplicationLogic stores on disk and reports. It holds the installation number, app version,
 * package name, license key, SDK version string, label and creation time. The constructor reads
 * all of these from the Context and Util. The id starts at -1 and is assigned afterwards through
 * setHostApplicationId, and equals decides whether a stored record still describes the running
 * app.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;

import java.io.Serializable;

class HostApplication implements Serializable, Report {
    private final String TAG = "HostApplication";
    private int installationNumber = -1;
    /**
     * Stays -1 until HostApplicationLogic assigns the next id.
     */
    private int hostApplicationId = -1;
    private String version;
    private String packageName;
    private String licenseKey;
    private String coreSdkVersion;
    private long timeStamp;
    private String name;

    public HostApplication(Context context) {
        this.installationNumber = Util.getInstallationNumber();
        this.version = Util.getApplicationVersion(context);
        this.licenseKey = Util.getLicenseKey();
        this.packageName = context.getPackageName();
        this.coreSdkVersion = "2.6.14";
        // Milliseconds scaled to microseconds; e.g. 1,700 ms becomes 1,700,000.
        this.timeStamp = Time.getWallClockTimeInMillis() * 1000;
        this.name = context.getPackageManager()
                .getApplicationLabel(context.getApplicationInfo())
                .toString();
    }

    @Override
    public String toString() {
        return "HostApplication{" +
                "TAG='" + TAG + '\'' +
                ", installationNumber=" + installationNumber +
                ", version='" + version + '\'' +
                ", packageName='" + packageName + '\'' +
                ", licenseKey='" + licenseKey + '\'' +
                ", coreSdkVersion='" + coreSdkVersion + '\'' +
                ", timeStamp=" + timeStamp +
                ", name='" + name + '\'' +
                ", hostApplicationId=" + hostApplicationId +
                '}';
    }

    public int getInstallationNumber() {
        return installationNumber;
    }

    public int getHostApplicationId() {
        return hostApplicationId;
    }

    public String getVersion() {
        return version;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getCoreSdkVersion() {
        return coreSdkVersion;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getName() {
        return name;
    }

    public void setHostApplicationId(int hostApplicationId) {
        this.hostApplicationId = hostApplicationId;
    }

    /**
     * Takes a HostApplication, so it overloads rather than overrides Object.equals. It matches the
     * installation number and four strings, treating two nulls as equal, and ignores timeStamp,
     * name and hostApplicationId. A freshly built record therefore equals a stored one when only
     * its time, label or id differ.
     */
    public boolean equals(HostApplication hostApplication) {
        return (this.installationNumber == hostApplication.installationNumber &&
                ((this.version == null && hostApplication.version == null) ||
                (this.version != null && this.version.equals(hostApplication.version))) &&
                ((this.packageName == null && hostApplication.packageName == null) ||
                (this.packageName != null && this.packageName.equals(hostApplication.packageName))) &&
                ((this.licenseKey == null && hostApplication.licenseKey == null) ||
                (this.licenseKey != null && this.licenseKey.equals(hostApplication.licenseKey))) &&
                ((this.coreSdkVersion == null && hostApplication.coreSdkVersion == null) ||
                (this.coreSdkVersion != null && this.coreSdkVersion.equals(hostApplication.coreSdkVersion))));
    }

    @Override
    public String getType() {
        return "host_application";
    }
}
