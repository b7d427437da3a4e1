/*
 * Builds a snapshot of the device's hardware and OS identity, either from Build fields and a
 * system property (first constructor) or from previously stored values (second constructor). The
 * live constructor normalises missing values to empty strings, so a live snapshot and a restored
 * one can be compared directly. equals(Device) checks a fixed subset of fields with null-aware
 * matching, which lets a caller decide whether a stored snapshot still describes the running
 * device. The id is the only field that changes after construction, through setDeviceId.
 */
package com.pelnevel.appanalyzer;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * A class used to compile and store information about the current device.
 * <p>
 * The data is collected when constructing the class.
 * The information is reported using {@link DeviceLogic}
 */
class Device implements Report {
    String platform = "Android";             // Add platform information
    private String vendor;                   // The manufacturer of the device
    private String model;                    // The model name of the device
    private String osVersion;                // Representative string for the Android version
    /**
     * Microseconds, derived from a millisecond clock, so the value is always a multiple of 1000
     * when built by the live constructor.
     */
    private long timeStamp;                  // A microsecond timestamp of when the device information was collected
    /**
     * Stays 199 on a live snapshot until setDeviceId is called; the restoring constructor
     * overwrites it.
     */
    private int deviceId = 199;              // The unique ID of the device
    /**
     * Field initialisers run in both constructors, so this value is always read fresh from Util
     * and is never taken from stored values.
     */
    private int installationNumber = Util.getInstallationNumber();
    private String language;
    private String brand;
    private int androidSdkVersion;
    private String firmwareVersion;
    private String radioFirmwareVersion;
    private String bootloader;
    private String socManufacturer;
    private String socModel;
    // Constructor using system information
    Device() {

        vendor = Build.MANUFACTURER;
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        brand = Build.BRAND;
        language = Locale.getDefault().toString();
        androidSdkVersion = Build.VERSION.SDK_INT;
        // The wall clock is in milliseconds and is scaled up, so 1,500 ms becomes 1,500,000.
        timeStamp = Time.getWallClockTimeInMillis() * 1000L;
        firmwareVersion    = getProperFirmwareVersion();
        bootloader = Build.BOOTLOADER;
        // The radio version can be null; it is stored as an empty string so equals and stored
        // copies see the same value.
        String radioVersion = Build.getRadioVersion();
        radioFirmwareVersion = radioVersion != null ? radioVersion : "";
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31 (S); older systems get empty
        // strings, which match the empty-string defaults used when values are restored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            socManufacturer = Build.SOC_MANUFACTURER;
            socModel = Build.SOC_MODEL;
        } else {
            socManufacturer = "";
            socModel = "";
        }

    }

    // Constructor for restoring a device from stored values
    Device(long timeStamp, int deviceId, String vendor,
           String model, int androidSdkVersion, String osVersion, String brand, String language, String firmwareVersion, String bootloader, String radioFirmwareVersion, String socManufacturer, String socModel) {

        // Platform and installationNumber are not parameters; they keep their field-initialiser
        // values.
        this.timeStamp = timeStamp;
        this.deviceId = deviceId;
        this.vendor = vendor;
        this.model = model;
        this.androidSdkVersion = androidSdkVersion;
        this.osVersion = osVersion;
        this.brand = brand;
        this.language = language;
        this.firmwareVersion = firmwareVersion;
        this.bootloader = bootloader;
        this.radioFirmwareVersion = radioFirmwareVersion;
        this.socManufacturer = socManufacturer;
        this.socModel = socModel;

    }

    /**
     * Reads a property through reflection on the hidden android.os.SystemProperties.get(String);
     * any failure (class or method missing, access or invocation error) returns an empty string
     * rather than throwing.
     */
    private String getSystemProperty(String propertyName) {
        try {
            Class<?> sysPropClass = Class.forName("android.os.SystemProperties");
            Method getMethod = sysPropClass.getMethod("get", String.class);
            getMethod.setAccessible(true);
            // The receiver argument is ignored because get is static.
            String value = (String) getMethod.invoke(sysPropClass, propertyName);

            return value;
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Prefers the ro.rom.version property; a null or empty value, including the empty string
     * returned when reflection fails, falls back to Build.DISPLAY.
     */
    private String getProperFirmwareVersion() {

        String desc = getSystemProperty("ro.rom.version");
        if (desc == null || desc.isEmpty()) {
            return Build.DISPLAY;
        }
        return desc;
    }


    int getInstallationNumber() {
        return installationNumber;
    }

    int getAndroidSdkVersion() {
        return androidSdkVersion;
    }

    String getVendor() {

        return vendor;
    }

    String getModel() {
        return model;
    }

    String getOsVersion() {
        return osVersion;
    }

    long getTimeStamp() {
        return timeStamp;
    }

    int getDeviceId() {
        return deviceId;
    }

    void setDeviceId(int id) {
        deviceId = id;
    }

    String getPlatform() {
        return platform;
    }

    String getLanguage() {
        return language;
    }

    String getBrand() {
        return brand;
    }

    String getFirmwareVersion() {
        return firmwareVersion;
    }

    String getRadioFirmwareVersion() {
        return radioFirmwareVersion;
    }

    String getBootloader() {
        return bootloader;
    }

    String getSocManufacturer(){
        return socManufacturer;
    }

    String getSocModel(){
        return socModel;
    }

    /**
     * Compares SDK level, vendor, model, OS version, firmware, bootloader, radio firmware and both
     * SOC fields; brand, language, time stamp, id, installation number and platform are ignored,
     * so a language change alone still counts as equal. As an overload taking Device, it is picked
     * only when the argument's static type is Device. A null argument throws NullPointerException
     * at the first field access.
     */
    public boolean equals(Device device) {

        if (androidSdkVersion != device.androidSdkVersion) {
            return false;
        }

        // Each string check treats two nulls as equal and a null against any string, even an empty
        // one, as different.
        if (vendor != null || device.vendor != null)
            if (vendor == null || device.vendor == null || !vendor.equals(device.vendor))
                return false;

        if (model != null || device.model != null)
            if (model == null || device.model == null || !model.equals(device.model))
                return false;

        if (osVersion != null || device.osVersion != null)
            if (osVersion == null || device.osVersion == null || !osVersion.equals(device.osVersion))
                return false;


        if (firmwareVersion != null || device.firmwareVersion != null)
            if (firmwareVersion == null || device.firmwareVersion == null || !firmwareVersion.equals(device.firmwareVersion))
                return false;

        if (bootloader != null || device.bootloader != null)
            if (bootloader == null || device.bootloader == null || !bootloader.equals(device.bootloader))
                return false;


        if (radioFirmwareVersion != null || device.radioFirmwareVersion != null)
            if (radioFirmwareVersion == null || device.radioFirmwareVersion == null || !radioFirmwareVersion.equals(device.radioFirmwareVersion))
                return false;

        if (socManufacturer != null || device.socManufacturer != null)
            if (socManufacturer == null || device.socManufacturer == null || !socManufacturer.equals(device.socManufacturer))
                return false;

        if (socModel != null || device.socModel != null)
            if (socModel == null || device.socModel == null || !socModel.equals(device.socModel))
                return false;


        return true;
    }

    /**
     * The fixed label this type returns through Report.
     */
    @Override
    public String getType() {
        return "device";
    }

    @Override
    public String toString() {
        // Includes every field, also those equals ignores, so two equal snapshots can still print
        // differently.
        return "Device{" +
                "installationNumber=" + installationNumber +
                ", androidSdkVersion=" + androidSdkVersion +
                ", vendor='" + vendor + '\'' +
                ", model='" + model + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", brand='" + brand + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", bootloader='" + bootloader + '\'' +
                ", language='" + language + '\'' +
                ", radioFirmwareVersion='" + radioFirmwareVersion + '\'' +
                ", socManufacturer='" + socManufacturer + '\'' +
                ", socModel='" + socModel + '\'' +
                ", timeStamp=" + timeStamp +
                ", platform='" + platform + '\'' +
                ", deviceId=" + deviceId +
                '}';
    }
}
