/*
 * Describes one installed application at a point in time, with its name, package and system-app
 * flag. Each record is stamped with the installation number from Util, both when it is built and
 * when setValues reuses it.
 */
package com.pelnevel.appanalyzer;

class Applications implements Report{

    private int installationNumber;
    private long timestamp;
    private String name;
    private String package_name;
    private boolean systemApp;


    public Applications(long timestamp, String name, String package_name, boolean systemApp) {
        // Taken from Util rather than from a parameter, so callers cannot choose the installation
        // number.
        this.installationNumber=Util.getInstallationNumber();
        this.timestamp = timestamp;
        this.name = name;

        this.package_name = package_name;
        this.systemApp = systemApp;

    }

    /**
     * Reuses this instance for another entry. systemApp keeps whatever value it held before.
     */
    void setValues(long timestamp, String name, String package_name,String version){
        this.installationNumber=Util.getInstallationNumber();
        this.timestamp = timestamp;
        this.name = name;
        this.package_name = package_name;
    }

    public int getInstallationNumber() {
        return installationNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public String getPackage_name() {
        return package_name;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    @Override
    public String toString() {
        return "Applications{" +
                "installationNumber=" + installationNumber +
                ", timestamp=" + timestamp +
                ", name='" + name + '\'' +
                ", package_name='" + package_name + '\'' +

                '}';
    }

    @Override
    public String getType() {
        // A fixed label that identifies this report kind.
        return "applications";
    }
}
