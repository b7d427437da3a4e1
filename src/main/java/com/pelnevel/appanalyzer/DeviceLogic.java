package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Handles all logic related to device management and reporting, such as creating a Device object,
 * detecting changes and reporting the information using a {@link Reporter}.
 */
public class DeviceLogic {

    // Stored objects and values
    private Device device;
    private Reporter reporter;
    // Tag for logging
    private static final String TAG = "DeviceLogic";
    // The unique ID of the device

    private static int deviceId;
    SharedPreferences deviceSharedPreferences;
    private String fileName;
    static final String SHOULD_REPORT_KEY = "shouldBeReported";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String VENDOR_KEY = "vendor";
    private static final String MODEL_KEY = "model";
    private static final String SDK_VERSION_INT_KEY = "sdkVersionInt";
    private static final String OS_VERSION_KEY = "osVersion";
    private static final String BRAND_KEY = "brand";
    private static final String LANGUAGE_KEY = "language";
    private static final String FIRMWARE_VERSION_KEY = "firmwareVersion";
    private static final String BOOTLOADER_KEY = "bootloader";
    private static final String RADIO_FIRMWARE_VERSION_KEY = "radioFirmwareVersion";
    private static final String SOC_MANUFACTURER_KEY = "socManufacturer";
    private static final String SOC_MODEL_KEY = "socModel";

    DeviceLogic(Context context, Reporter reporter) {
        Log.d(TAG, "DeviceLogic created");

        this.reporter = reporter;
        // Every device field is kept under its own key in this private preferences file.
        deviceSharedPreferences = context.getSharedPreferences("PelnevelTrafficMonitorDevicePrefs", Context.MODE_PRIVATE);
        boolean shouldBeReported = false;
        // The pending report flag is cleared at once, so a requested report is sent only by this
        // constructor run, even when the device is unchanged.
        if(InternalSettings.shouldReportDevice()){
            shouldBeReported = true;
            InternalSettings.setReportDevice(false, context);
        }

        // Create a new device object with collected information
        Device newDevice = new Device();

        // Try to load a device from the previous session if saved
        Device deviceFromPreviousSession = deviceFromSharedPreference();
        if(deviceFromPreviousSession != null){
            Log.d(TAG, "Equals: " + newDevice.equals(deviceFromPreviousSession));
            Log.d(TAG, newDevice.toString());
            Log.d(TAG, "From sp:\n" + deviceFromPreviousSession.toString());
        }else{
            Log.d(TAG, "deviceFromSharedPreferences is null");
        }
        // If the device has been created before and there have been no changes to the new device
        // Set the local device to the old one
        if (deviceFromPreviousSession != null && deviceFromPreviousSession.equals(newDevice)) {
            // Get the device ID of the old device
            deviceId = deviceFromPreviousSession.getDeviceId();
            device = deviceFromPreviousSession;
        }
        // If the device is new or the system properties have changed
        else {
            // The new device is given a new ID and saved to shared preferences
            int id = deviceFromPreviousSession != null ? deviceFromPreviousSession.getDeviceId()+1 : 200;
            // A changed device gets the previous id plus one, so 204 becomes 205, and a first run
            // starts at 200.
            deviceId = id;
            newDevice.setDeviceId(id);
            this.device = newDevice;
            saveDeviceToSharedPreferences(device);
            shouldBeReported = true;

        }
        // Reports when the device changed or when InternalSettings requested a report.
        if(shouldBeReported){
            Log.d(TAG, "Reporting device");
            this.reporter.report(device, true);
        }
    }
    private void saveToNewFileIfOldExists(Context context){
        // Moves a device stored at the old location to fileName and deletes the old file.
        String oldPath = context.getFilesDir() + "/data/Device.bin";
        File oldLocationFile = new File(oldPath);
        File newLocationFile = new File(fileName);
        // If a file already exists at fileName it is kept, and the old file is deleted without
        // being copied.
        if(oldLocationFile.exists() && !newLocationFile.exists()){
            Device oldDevice = (Device) Util.loadObjectFromDisk(oldPath);
            if(oldDevice != null){
                Util.saveObjectToDisk(oldDevice, fileName);
            }
            // Delete old location file.
            oldLocationFile.delete();
        }else if(oldLocationFile.exists()){
            oldLocationFile.delete();
        }
    }
    private void saveDeviceToSharedPreferences(Device device){
        SharedPreferences.Editor editor = deviceSharedPreferences.edit();
        editor.putLong(TIMESTAMP_KEY, device.getTimeStamp());
        editor.putInt(DEVICE_ID_KEY, device.getDeviceId());
        editor.putString(VENDOR_KEY, device.getVendor());
        editor.putString(MODEL_KEY, device.getModel());
        editor.putInt(SDK_VERSION_INT_KEY, device.getAndroidSdkVersion());
        editor.putString(OS_VERSION_KEY, device.getOsVersion());
        editor.putString(BRAND_KEY, device.getBrand());
        editor.putString(LANGUAGE_KEY, device.getLanguage());
        editor.putString(FIRMWARE_VERSION_KEY, device.getFirmwareVersion());
        editor.putString(BOOTLOADER_KEY, device.getBootloader());
        editor.putString(RADIO_FIRMWARE_VERSION_KEY, device.getRadioFirmwareVersion());
        editor.putString(SOC_MANUFACTURER_KEY, device.getSocManufacturer());
        editor.putString(SOC_MODEL_KEY, device.getSocModel());
        // apply() writes to disk asynchronously, but the in-memory preferences see the new values
        // immediately.
        editor.apply();
    }
    private Device deviceFromSharedPreference(){
        // A missing timestamp, read as -1, means nothing has been saved. Other missing keys read
        // as -1 or empty strings.
        if(deviceSharedPreferences.getLong(TIMESTAMP_KEY, -1) == -1) return null;
        return new Device(
                deviceSharedPreferences.getLong(TIMESTAMP_KEY, -1),
                deviceSharedPreferences.getInt(DEVICE_ID_KEY, -1),
                deviceSharedPreferences.getString(VENDOR_KEY, ""),
                deviceSharedPreferences.getString(MODEL_KEY, ""),
                deviceSharedPreferences.getInt(SDK_VERSION_INT_KEY, -1),
                deviceSharedPreferences.getString(OS_VERSION_KEY, ""),
                deviceSharedPreferences.getString(BRAND_KEY, ""),
                deviceSharedPreferences.getString(LANGUAGE_KEY, ""),
                deviceSharedPreferences.getString(FIRMWARE_VERSION_KEY, ""),
                deviceSharedPreferences.getString(BOOTLOADER_KEY, ""),
                deviceSharedPreferences.getString(RADIO_FIRMWARE_VERSION_KEY, ""),
                deviceSharedPreferences.getString(SOC_MANUFACTURER_KEY, ""),
                deviceSharedPreferences.getString(SOC_MODEL_KEY, "")
        );
    }
    // Returns true if the device was changed
    boolean updateDevice() {
        // Create a new device using the current system information
        Device newDevice = new Device();
        // Check if the new device is different from the old one
        if (device != null && device.equals(newDevice))
            return false;
        // If they are not the same, increase the deviceId value,
        // set the local device to the new device and save it to disk
        deviceId++;
        // Continues from the static deviceId, so 205 becomes 206. This path saves to the
        // shared preferences, like the constructor.
        this.device = newDevice;
        this.device.setDeviceId(deviceId);
        saveDeviceToSharedPreferences(device);
        // Tell the reporter that a new device has been detected

        reporter.report(device, true);
        return true;
    }

    /**
     * Sends the current device again, whether or not it has changed.
     */
    void report(){
        this.reporter.report(device, true);
    }
    // Getters
    Device getDevice() {
        return device;
    }

    /**
     * Static, so it returns the id last set by any DeviceLogic instance, or 0 before one has been
     * constructed.
     */
    static int getDeviceId() {
        return deviceId;
    }
}
