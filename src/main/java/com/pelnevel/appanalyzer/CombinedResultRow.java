/*
 * Holds one flat record of measurement results and turns it into a JSON object or string. The
 * record covers location, transfer and latency statistics, probe one-way-delay figures, cellular
 * identity and radio readings, and Wi-Fi link data. Callers fill the row through the setters, or
 * through the package-private fields, in any order, then call toJSON or toJSONObject. Every field
 * is a boxed type, so a field never set stays null and its key is left out of the output. The four
 * Long wall-clock fields are treated as microseconds and formatted as timestamp strings on the way
 * out, while every other value is written as stored under a snake_case key.
 */
package com.pelnevel.appanalyzer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable and without synchronization, with only the default constructor, so a new row starts with
 * every field null. A row filled by one thread and serialized by another needs outside
 * coordination.
 */
class CombinedResultRow {

    /**
     * Boxed types throughout, so null means not set and toJSONObject omits the key rather than
     * writing a zero or false. The fields are package-private, so same-package code can read or
     * write them without the accessors.
     */
    Float altitude;
    Float altitudeAccuracy;
    String areaCode;
    String bssid;
    Long cellId;
    String cellMcc;
    String cellMnc;
    Integer cellTech;
    Float downloadAverageSpeed;
    Float downloadBytesAverageDeviation;
    /**
     * Three-state: null when unknown, otherwise true or false. The same holds for every Boolean
     * field in this row.
     */
    Boolean downloadConstrained;
    Float downloadPacketsAverageDeviation;
    Float downloadSpeedAverageDeviation;
    /**
     * Kept at float precision, so above 16,777,216 not every whole count fits: a count of
     * 16,777,217 is stored as 16,777,216.
     */
    Float downloadTotalBytes;
    Integer downloadTotalPackets;
    Float downloadTopSpeed;
    Float duration;
    Integer echoDuplicates;
    Integer echosReceived;
    Integer echosSent;
    String endReason;
    /**
     * Wall-clock time in microseconds. toJSONObject divides it by 1000 to reach milliseconds for
     * the timestamp string, and treats zero or a negative value as absent.
     */
    Long endedWallclock;
    Integer latency;
    Float latencyAverageDeviation;
    Float latencyJitter;
    Integer latencyMax;
    Integer latencyMin;
    Integer latencyOutOfOrder;
    Float latitude;
    Float locationAccuracy;
    /**
     * Same microsecond unit and zero-means-absent rule as endedWallclock, since it passes through
     * the same formatter.
     */
    Long locationRequestTime;
    String locationSource;
    Float locationSpeed;
    /**
     * Also formatted from microseconds. It can be filled from a Long or, truncated, from a Float
     * through the two setLocationTime overloads.
     */
    Long locationTime;
    /**
     * Capitalized field name, written out under the lowercase key longitude and reached through
     * getLongitude and setLongitude.
     */
    Float Longitude;
    String networkMcc;
    String networkMnc;
    Float probeRelativeOWDAverage;
    /**
     * Written under probe_relative_owd_average_deviation, so the JSON key does not follow this
     * field's spelling.
     */
    Float probeRelativeOWDlAverageDeviation;
    Integer probeRelativeOWDMax;
    Integer probeRelativeOWDMin;
    String probeServerIPAddress;
    Integer probesLost;
    Integer probesReceived;
    Boolean roaming;
    Boolean screenOn;
    String simCardName;
    String ssid;
    /**
     * Unlike startedWallclock, this is written as the raw float with no timestamp conversion.
     */
    Float startedMonotonic;
    /**
     * Microseconds, formatted like the other wall-clock fields.
     */
    Long startedWallclock;
    String subscriberMcc;
    String subscriberMnc;
    String techType;
    Long tileId;
    Float uploadAverageSpeed;
    Float uploadBytesAverageDeviation;
    Boolean uploadConstrained;
    Float uploadPacketsAverageDeviation;
    Float uploadSpeedAverageDeviation;
    Float uploadTotalBytes;
    Integer uploadTotalPackets;
    Float uploadTopSpeed;
    String userSession;
    Integer voiceCall;
    String sessionId;
    Float signalStrength;
    Integer arfcn;
    Integer ber;
    Integer receivePower;
    Integer rssi;
    Integer uarfcn;
    Integer asu;
    Integer baseStationId;
    Boolean carrierAggregation;
    Integer cqi;
    Integer dbm;
    Integer earfcn;
    Boolean endcAvailable;
    Boolean nrAvailable;
    String nrState;
    Integer rsrp;
    Integer rsrq;
    Integer rssnr;
    Integer sectorId;
    Integer timingAdvance;
    Integer asuNr;
    Integer csiRsrp;
    Integer csiRsrq;
    Integer csiSinr;
    Integer dbmNr;
    Long nci;
    Integer netType;
    Integer nrarfcn;
    Integer pci;
    Float signalStrengthNr;
    Integer ssRsrp;
    Integer ssRsrq;
    Integer ssSinr;
    Integer tac;
    Integer frequency;
    Integer linkSpeed;
    Integer signalStrengthWifi;

    /**
     * Builds a new JSONObject on each call by putting every field under its snake_case key. With
     * org.json, putting a null value removes the key, so unset fields are missing from the result
     * rather than written as JSON null. Numbers go in as their boxed types, and the four
     * wall-clock fields are replaced by formatted strings, or by nothing when absent.
     */
    JSONObject toJSONObject() {
        JSONObject o = new JSONObject();
        // All puts share one try block, so the first put that throws skips every key after it.
        // org.json rejects NaN and infinite numbers, so a Float field holding NaN ends the
        // sequence at that key.
        try {
            o.put("altitude", altitude);
            o.put("altitude_accuracy", altitudeAccuracy);
            o.put("area_code", areaCode);
            o.put("bssid", bssid);
            o.put("cell_id", cellId);
            o.put("cell_mcc", cellMcc);
            o.put("cell_mnc", cellMnc);
            o.put("cell_tech", cellTech);
            o.put("download_average_speed", downloadAverageSpeed);
            o.put("download_bytes_average_deviation", downloadBytesAverageDeviation);
            o.put("download_constrained", downloadConstrained);
            o.put("download_packets_average_deviation", downloadPacketsAverageDeviation);
            o.put("download_speed_average_deviation", downloadSpeedAverageDeviation);
            o.put("download_total_bytes", downloadTotalBytes);
            o.put("download_total_packets", downloadTotalPackets);
            o.put("download_top_speed", downloadTopSpeed);
            o.put("duration", duration);
            o.put("echo_duplicates", echoDuplicates);
            o.put("echos_received", echosReceived);
            o.put("echos_sent", echosSent);
            o.put("end_reason", endReason);
            // This key, like the other three wall-clock keys, receives a formatted string or null.
            // A stored 0 therefore drops ended_wallclock from the output entirely.
            o.put("ended_wallclock", getISOTimeStampStringOrNull(endedWallclock));
            o.put("latency", latency);
            o.put("latency_average_deviation", latencyAverageDeviation);
            o.put("latency_jitter", latencyJitter);
            o.put("latency_max", latencyMax);
            o.put("latency_min", latencyMin);
            o.put("latency_out_of_order", latencyOutOfOrder);
            o.put("latitude", latitude);
            o.put("location_accuracy", locationAccuracy);
            o.put("location_request_time", getISOTimeStampStringOrNull(locationRequestTime));
            o.put("location_source", locationSource);
            o.put("location_speed", locationSpeed);
            o.put("location_time", getISOTimeStampStringOrNull(locationTime));
            // The capitalized field feeds the lowercase longitude key, matching the latitude key
            // above.
            o.put("longitude", Longitude);
            o.put("network_mcc", networkMcc);
            o.put("network_mnc", networkMnc);
            o.put("probe_relative_owd_average", probeRelativeOWDAverage);
            // Key and field spellings differ here; renaming the field does not change the JSON
            // key.
            o.put("probe_relative_owd_average_deviation", probeRelativeOWDlAverageDeviation);
            o.put("probe_relative_owd_max", probeRelativeOWDMax);
            o.put("probe_relative_owd_min", probeRelativeOWDMin);
            o.put("probe_server_ip_address", probeServerIPAddress);
            o.put("probes_lost", probesLost);
            o.put("probes_received", probesReceived);
            o.put("roaming", roaming);
            o.put("screen_on", screenOn);
            o.put("sim_card_name", simCardName);
            o.put("ssid", ssid);
            // Passed through unchanged, so this key carries a number, while started_wallclock
            // below carries a string.
            o.put("started_monotonic", startedMonotonic);
            o.put("started_wallclock", getISOTimeStampStringOrNull(startedWallclock));
            o.put("subscriber_mcc", subscriberMcc);
            o.put("subscriber_mnc", subscriberMnc);
            o.put("tech_type", techType);
            o.put("tile_id", tileId);
            o.put("upload_average_speed", uploadAverageSpeed);
            o.put("upload_bytes_average_deviation", uploadBytesAverageDeviation);
            o.put("upload_constrained", uploadConstrained);
            o.put("upload_packets_average_deviation", uploadPacketsAverageDeviation);
            o.put("upload_speed_average_deviation", uploadSpeedAverageDeviation);
            o.put("upload_total_bytes", uploadTotalBytes);
            o.put("upload_total_packets", uploadTotalPackets);
            o.put("upload_top_speed", uploadTopSpeed);
            o.put("user_session", userSession);
            o.put("voice_call", voiceCall);
            o.put("session_id", sessionId);
            o.put("signal_strength", signalStrength);
            o.put("arfcn", arfcn);
            o.put("ber", ber);
            o.put("receive_power", receivePower);
            o.put("rssi", rssi);
            o.put("uarfcn", uarfcn);
            o.put("asu", asu);
            o.put("base_station_id", baseStationId);
            o.put("carrier_aggregation", carrierAggregation);
            o.put("cqi", cqi);
            o.put("dbm", dbm);
            o.put("earfcn", earfcn);
            o.put("endc_available", endcAvailable);
            o.put("nr_available", nrAvailable);
            o.put("nr_state", nrState);
            o.put("rsrp", rsrp);
            o.put("rsrq", rsrq);
            o.put("rssnr", rssnr);
            o.put("sector_id", sectorId);
            o.put("timing_advance", timingAdvance);
            o.put("asu_nr", asuNr);
            o.put("csi_rsrp", csiRsrp);
            o.put("csi_rsrq", csiRsrq);
            o.put("csi_sinr", csiSinr);
            o.put("dbm_nr", dbmNr);
            o.put("nci", nci);
            o.put("net_type", netType);
            o.put("nrarfcn", nrarfcn);
            o.put("pci", pci);
            o.put("signal_strength_nr", signalStrengthNr);
            o.put("ss_rsrp", ssRsrp);
            o.put("ss_rsrq", ssRsrq);
            o.put("ss_sinr", ssSinr);
            o.put("tac", tac);
            o.put("frequency", frequency);
            o.put("link_speed", linkSpeed);
            o.put("signal_strength_wifi", signalStrengthWifi);

        } catch (JSONException e) {
            // The exception is only printed to standard error, not rethrown, and the method goes
            // on to return whatever was added before the failure.
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Serializes a freshly built JSONObject with its default toString, giving compact JSON without
     * added whitespace. A row with nothing set produces {}. Key order in the text depends on the
     * JSONObject implementation in use, not on the order of the puts.
     */
    public String toJSON() {
        return toJSONObject().toString();
    }

    public Float getAltitude() {
        return altitude;
    }

    public void setAltitude(Float altitude) {
        this.altitude = altitude;
    }

    public Float getAltitudeAccuracy() {
        return altitudeAccuracy;
    }

    public void setAltitudeAccuracy(Float altitudeAccuracy) {
        this.altitudeAccuracy = altitudeAccuracy;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public Long getCellId() {
        return cellId;
    }

    public void setCellId(Long cellId) {
        this.cellId = cellId;
    }

    public String getCellMcc() {
        return cellMcc;
    }

    public void setCellMcc(String cellMcc) {
        this.cellMcc = cellMcc;
    }

    public String getCellMnc() {
        return cellMnc;
    }

    public void setCellMnc(String cellMnc) {
        this.cellMnc = cellMnc;
    }

    public Integer getCellTech() {
        return cellTech;
    }

    public void setCellTech(Integer cellTech) {
        this.cellTech = cellTech;
    }

    public Float getDownloadAverageSpeed() {
        return downloadAverageSpeed;
    }

    public void setDownloadAverageSpeed(Float downloadAverageSpeed) {
        this.downloadAverageSpeed = downloadAverageSpeed;
    }

    public Float getDownloadBytesAverageDeviation() {
        return downloadBytesAverageDeviation;
    }

    public void setDownloadBytesAverageDeviation(Float downloadBytesAverageDeviation) {
        this.downloadBytesAverageDeviation = downloadBytesAverageDeviation;
    }

    /**
     * Returns the boxed value, which stays null until set. Unboxing a null into a primitive
     * boolean throws NullPointerException.
     */
    public Boolean isDownloadConstrained() {
        return downloadConstrained;
    }

    public void setDownloadConstrained(Boolean downloadConstrained) {
        this.downloadConstrained = downloadConstrained;
    }

    public Float getDownloadPacketsAverageDeviation() {
        return downloadPacketsAverageDeviation;
    }

    public void setDownloadPacketsAverageDeviation(Float downloadPacketsAverageDeviation) {
        this.downloadPacketsAverageDeviation = downloadPacketsAverageDeviation;
    }

    public Float getDownloadSpeedAverageDeviation() {
        return downloadSpeedAverageDeviation;
    }

    public void setDownloadSpeedAverageDeviation(Float downloadSpeedAverageDeviation) {
        this.downloadSpeedAverageDeviation = downloadSpeedAverageDeviation;
    }

    public Float getDownloadTotalBytes() {
        return downloadTotalBytes;
    }

    public void setDownloadTotalBytes(Float downloadTotalBytes) {
        this.downloadTotalBytes = downloadTotalBytes;
    }

    public Integer getDownloadTotalPackets() {
        return downloadTotalPackets;
    }

    public void setDownloadTotalPackets(Integer downloadTotalPackets) {
        this.downloadTotalPackets = downloadTotalPackets;
    }

    public Float getDownloadTopSpeed() {
        return downloadTopSpeed;
    }

    public void setDownloadTopSpeed(Float downloadTopSpeed) {
        this.downloadTopSpeed = downloadTopSpeed;
    }

    public Float getDuration() {
        return duration;
    }

    public void setDuration(Float duration) {
        this.duration = duration;
    }

    public Integer getEchoDuplicates() {
        return echoDuplicates;
    }

    public void setEchoDuplicates(Integer echoDuplicates) {
        this.echoDuplicates = echoDuplicates;
    }

    public Integer getEchosReceived() {
        return echosReceived;
    }

    public void setEchosReceived(Integer echosReceived) {
        this.echosReceived = echosReceived;
    }

    public Integer getEchosSent() {
        return echosSent;
    }

    public void setEchosSent(Integer echosSent) {
        this.echosSent = echosSent;
    }

    public String getEndReason() {
        return endReason;
    }

    public void setEndReason(String endReason) {
        this.endReason = endReason;
    }

    /**
     * Returns the raw microsecond count as stored, not the string that toJSONObject writes for it.
     */
    public Long getEndedWallclock() {
        return endedWallclock;
    }

    /**
     * Expects microseconds. Zero or a negative value is kept here but treated as absent when
     * serializing.
     */
    public void setEndedWallclock(Long endedWallclock) {
        this.endedWallclock = endedWallclock;
    }

    public Integer getLatency() {
        return latency;
    }

    public void setLatency(Integer latency) {
        this.latency = latency;
    }

    public Float getLatencyAverageDeviation() {
        return latencyAverageDeviation;
    }

    public void setLatencyAverageDeviation(Float latencyAverageDeviation) {
        this.latencyAverageDeviation = latencyAverageDeviation;
    }

    public Float getLatencyJitter() {
        return latencyJitter;
    }

    public void setLatencyJitter(Float latencyJitter) {
        this.latencyJitter = latencyJitter;
    }

    public Integer getLatencyMax() {
        return latencyMax;
    }

    public void setLatencyMax(Integer latencyMax) {
        this.latencyMax = latencyMax;
    }

    public Integer getLatencyMin() {
        return latencyMin;
    }

    public void setLatencyMin(Integer latencyMin) {
        this.latencyMin = latencyMin;
    }

    public Integer getLatencyOutOfOrder() {
        return latencyOutOfOrder;
    }

    public void setLatencyOutOfOrder(Integer latencyOutOfOrder) {
        this.latencyOutOfOrder = latencyOutOfOrder;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLocationAccuracy() {
        return locationAccuracy;
    }

    public void setLocationAccuracy(Float locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public Long getLocationRequestTime() {
        return locationRequestTime;
    }

    public void setLocationRequestTime(Long locationRequestTime) {
        this.locationRequestTime = locationRequestTime;
    }

    public String getLocationSource() {
        return locationSource;
    }

    public void setLocationSource(String locationSource) {
        this.locationSource = locationSource;
    }

    public Float getLocationSpeed() {
        return locationSpeed;
    }

    public void setLocationSpeed(Float locationSpped) {
        this.locationSpeed = locationSpped;
    }

    public Long getLocationTime() {
        return locationTime;
    }

    /**
     * Stores the Long as given, in the microsecond unit the serializer divides by 1000. A bare
     * null literal matches both this overload and the Float one and does not compile, so pass a
     * typed Long or Float.
     */
    public void setLocationTime(Long locationTime) {
        this.locationTime = locationTime;
    }

    /**
     * Converts a Float with longValue, which truncates toward zero, so 1500.9f stores 1500. A null
     * Float stores null instead of throwing. A Float keeps only 24 significant bits, so large
     * counts arrive already rounded before the conversion.
     */
    public void setLocationTime(Float locationTime) {
        this.locationTime = locationTime != null ? Long.valueOf(locationTime.longValue()) : null;
    }

    public Float getLongitude() {
        return Longitude;
    }

    /**
     * Assigns without this, since the parameter's lowercase name differs from the capitalized
     * field.
     */
    public void setLongitude(Float longitude) {
        Longitude = longitude;
    }

    public String getNetworkMcc() {
        return networkMcc;
    }

    public void setNetworkMcc(String networkMcc) {
        this.networkMcc = networkMcc;
    }

    public String getNetworkMnc() {
        return networkMnc;
    }

    public void setNetworkMnc(String networkMnc) {
        this.networkMnc = networkMnc;
    }

    public Float getProbeRelativeOWDAverage() {
        return probeRelativeOWDAverage;
    }

    public void setProbeRelativeOWDAverage(Float probeRelativeOWDAverage) {
        this.probeRelativeOWDAverage = probeRelativeOWDAverage;
    }

    public Float getProbeRelativeOWDlAverageDeviation() {
        return probeRelativeOWDlAverageDeviation;
    }

    public void setProbeRelativeOWDlAverageDeviation(Float probeRelativeOWDlAverageDeviation) {
        this.probeRelativeOWDlAverageDeviation = probeRelativeOWDlAverageDeviation;
    }

    public Integer getProbeRelativeOWDMax() {
        return probeRelativeOWDMax;
    }

    public void setProbeRelativeOWDMax(Integer probeRelativeOWDMax) {
        this.probeRelativeOWDMax = probeRelativeOWDMax;
    }

    public Integer getProbeRelativeOWDMin() {
        return probeRelativeOWDMin;
    }

    public void setProbeRelativeOWDMin(Integer probeRelativeOWDMin) {
        this.probeRelativeOWDMin = probeRelativeOWDMin;
    }

    public String getProbeServerIPAddress() {
        return probeServerIPAddress;
    }

    public void setProbeServerIPAddress(String probeServerIPAddress) {
        this.probeServerIPAddress = probeServerIPAddress;
    }

    public Integer getProbesLost() {
        return probesLost;
    }

    public void setProbesLost(Integer probesLost) {
        this.probesLost = probesLost;
    }

    public Integer getProbesReceived() {
        return probesReceived;
    }

    public void setProbesReceived(Integer probesReceived) {
        this.probesReceived = probesReceived;
    }

    /**
     * May return null when roaming was never set, so unboxing needs a null check first.
     */
    public Boolean isRoaming() {
        return roaming;
    }

    public void setRoaming(Boolean roaming) {
        this.roaming = roaming;
    }

    /**
     * The stored value is written to output under the screen_on key.
     */
    public void setScreenOn(Boolean screenOn) {
        this.screenOn = screenOn;
    }

    public String getSimCardName() {
        return simCardName;
    }

    public void setSimCardName(String simCardName) {
        this.simCardName = simCardName;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Float getStartedMonotonic() {
        return startedMonotonic;
    }

    public void setStartedMonotonic(Float startedMonotonic) {
        this.startedMonotonic = startedMonotonic;
    }

    /**
     * Returns the raw microsecond count. The formatted form exists only in toJSONObject's output.
     */
    public Long getStartedWallclock() {
        return startedWallclock;
    }

    /**
     * Same microsecond rule as the other wall-clock setters: a value of zero or below leaves
     * started_wallclock out of the JSON.
     */
    public void setStartedWallclock(Long startedWallclock) {
        this.startedWallclock = startedWallclock;
    }

    public String getSubscriberMcc() {
        return subscriberMcc;
    }

    public void setSubscriberMcc(String subscriberMcc) {
        this.subscriberMcc = subscriberMcc;
    }

    public String getSubscriberMnc() {
        return subscriberMnc;
    }

    public void setSubscriberMnc(String subscriberMnc) {
        this.subscriberMnc = subscriberMnc;
    }

    public String getTechType() {
        return techType;
    }

    public void setTechType(String techType) {
        this.techType = techType;
    }

    public Long getTileId() {
        return tileId;
    }

    public void setTileId(Long tileId) {
        this.tileId = tileId;
    }

    public Float getUploadAverageSpeed() {
        return uploadAverageSpeed;
    }

    public void setUploadAverageSpeed(Float uploadAverageSpeed) {
        this.uploadAverageSpeed = uploadAverageSpeed;
    }

    public Float getUploadBytesAverageDeviation() {
        return uploadBytesAverageDeviation;
    }

    public void setUploadBytesAverageDeviation(Float uploadBytesAverageDeviation) {
        this.uploadBytesAverageDeviation = uploadBytesAverageDeviation;
    }

    public Boolean isUploadConstrained() {
        return uploadConstrained;
    }

    public void setUploadConstrained(Boolean uploadConstrained) {
        this.uploadConstrained = uploadConstrained;
    }

    public Float getUploadPacketsAverageDeviation() {
        return uploadPacketsAverageDeviation;
    }

    public void setUploadPacketsAverageDeviation(Float uploadPacketsAverageDeviation) {
        this.uploadPacketsAverageDeviation = uploadPacketsAverageDeviation;
    }

    public Float getUploadSpeedAverageDeviation() {
        return uploadSpeedAverageDeviation;
    }

    public void setUploadSpeedAverageDeviation(Float uploadSpeedAverageDeviation) {
        this.uploadSpeedAverageDeviation = uploadSpeedAverageDeviation;
    }

    /**
     * Float precision applies here as for downloadTotalBytes: not every whole count above
     * 16,777,216 can be held exactly.
     */
    public Float getUploadTotalBytes() {
        return uploadTotalBytes;
    }

    public void setUploadTotalBytes(Float uploadTotalBytes) {
        this.uploadTotalBytes = uploadTotalBytes;
    }

    public Integer getUploadTotalPackets() {
        return uploadTotalPackets;
    }

    public void setUploadTotalPackets(Integer uploadTotalPackets) {
        this.uploadTotalPackets = uploadTotalPackets;
    }

    public Float getUploadTopSpeed() {
        return uploadTopSpeed;
    }

    public void setUploadTopSpeed(Float uploadTopSpeed) {
        this.uploadTopSpeed = uploadTopSpeed;
    }

    public String getUserSession() {
        return userSession;
    }

    public void setUserSession(String userSession) {
        this.userSession = userSession;
    }

    public Integer getVoiceCall() {
        return voiceCall;
    }

    public void setVoiceCall(Integer voiceCall) {
        this.voiceCall = voiceCall;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Float getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(Float signalStrength) {
        this.signalStrength = signalStrength;
    }

    public Integer getArfcn() {
        return arfcn;
    }

    public void setArfcn(Integer arfcn) {
        this.arfcn = arfcn;
    }

    public Integer getBer() {
        return ber;
    }

    public void setBer(Integer ber) {
        this.ber = ber;
    }

    public Integer getReceivePower() {
        return receivePower;
    }

    public void setReceivePower(Integer receivePower) {
        this.receivePower = receivePower;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public Integer getUarfcn() {
        return uarfcn;
    }

    public void setUarfcn(Integer uarfcn) {
        this.uarfcn = uarfcn;
    }

    public Integer getAsu() {
        return asu;
    }

    public void setAsu(Integer asu) {
        this.asu = asu;
    }

    public Integer getBaseStationId() {
        return baseStationId;
    }

    public void setBaseStationId(Integer baseStationId) {
        this.baseStationId = baseStationId;
    }

    /**
     * Null until set, like every Boolean accessor here, so an unchecked unboxing throws
     * NullPointerException.
     */
    public Boolean isCarrierAggregation() {
        return carrierAggregation;
    }

    public void setCarrierAggregation(Boolean carrierAggregation) {
        this.carrierAggregation = carrierAggregation;
    }

    public Integer getCqi() {
        return cqi;
    }

    public void setCqi(Integer cqi) {
        this.cqi = cqi;
    }

    public Integer getDbm() {
        return dbm;
    }

    public void setDbm(Integer dbm) {
        this.dbm = dbm;
    }

    public Integer getEarfcn() {
        return earfcn;
    }

    public void setEarfcn(Integer earfcn) {
        this.earfcn = earfcn;
    }

    /**
     * Returns the boxed flag as stored, which may be null.
     */
    public Boolean isEndcAvailable() {
        return endcAvailable;
    }

    public void setEndcAvailable(Boolean endcAvailable) {
        this.endcAvailable = endcAvailable;
    }

    /**
     * Returns the boxed flag as stored, which may be null.
     */
    public Boolean isNrAvailable() {
        return nrAvailable;
    }

    public void setNrAvailable(Boolean nrAvailable) {
        this.nrAvailable = nrAvailable;
    }

    public String getNrState() {
        return nrState;
    }

    public void setNrState(String nrState) {
        this.nrState = nrState;
    }

    public Integer getRsrp() {
        return rsrp;
    }

    public void setRsrp(Integer rsrp) {
        this.rsrp = rsrp;
    }

    public Integer getRsrq() {
        return rsrq;
    }

    public void setRsrq(Integer rsrq) {
        this.rsrq = rsrq;
    }

    public Integer getRssnr() {
        return rssnr;
    }

    public void setRssnr(Integer rssnr) {
        this.rssnr = rssnr;
    }

    public Integer getSectorId() {
        return sectorId;
    }

    public void setSectorId(Integer sectorId) {
        this.sectorId = sectorId;
    }

    public Integer getTimingAdvance() {
        return timingAdvance;
    }

    public void setTimingAdvance(Integer timingAdvance) {
        this.timingAdvance = timingAdvance;
    }

    public Integer getAsuNr() {
        return asuNr;
    }

    public void setAsuNr(Integer asuNr) {
        this.asuNr = asuNr;
    }

    public Integer getCsiRsrp() {
        return csiRsrp;
    }

    public void setCsiRsrp(Integer csiRsrp) {
        this.csiRsrp = csiRsrp;
    }

    public Integer getCsiRsrq() {
        return csiRsrq;
    }

    public void setCsiRsrq(Integer csiRsrq) {
        this.csiRsrq = csiRsrq;
    }

    public Integer getCsiSinr() {
        return csiSinr;
    }

    public void setCsiSinr(Integer csiSinr) {
        this.csiSinr = csiSinr;
    }

    public Integer getDbmNr() {
        return dbmNr;
    }

    public void setDbmNr(Integer dbmNr) {
        this.dbmNr = dbmNr;
    }

    public Long getNci() {
        return nci;
    }

    public void setNci(Long nci) {
        this.nci = nci;
    }

    public Integer getNetType() {
        return netType;
    }

    public void setNetType(Integer netType) {
        this.netType = netType;
    }

    public Integer getNrarfcn() {
        return nrarfcn;
    }

    public void setNrarfcn(Integer nrarfcn) {
        this.nrarfcn = nrarfcn;
    }

    public Integer getPci() {
        return pci;
    }

    public void setPci(Integer pci) {
        this.pci = pci;
    }

    public Float getSignalStrengthNr() {
        return signalStrengthNr;
    }

    public void setSignalStrengthNr(Float signalStrengthNr) {
        this.signalStrengthNr = signalStrengthNr;
    }

    public Integer getSsRsrp() {
        return ssRsrp;
    }

    public void setSsRsrp(Integer ssRsrp) {
        this.ssRsrp = ssRsrp;
    }

    public Integer getSsRsrq() {
        return ssRsrq;
    }

    public void setSsRsrq(Integer ssRsrq) {
        this.ssRsrq = ssRsrq;
    }

    public Integer getSsSinr() {
        return ssSinr;
    }

    public void setSsSinr(Integer ssSinr) {
        this.ssSinr = ssSinr;
    }

    public Integer getTac() {
        return tac;
    }

    public void setTac(Integer tac) {
        this.tac = tac;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public Integer getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(Integer linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public Integer getSignalStrengthWifi() {
        return signalStrengthWifi;
    }

    public void setSignalStrengthWifi(Integer signalStrengthWifi) {
        this.signalStrengthWifi = signalStrengthWifi;
    }

    /**
     * Turns a microsecond count into a timestamp string in the JVM's default time zone. Null, zero
     * or negative input returns null, so the caller's put drops the key. The pattern prints
     * milliseconds and a numeric zone offset written as a sign and four digits, such as +0000.
     */
    private String getISOTimeStampStringOrNull(Long timeStamp) {
        // Zero counts as absent along with negatives, so an instant exactly at the epoch is never
        // written.
        if (timeStamp != null && timeStamp > 0) {
            // Creating the formatter on each call keeps SimpleDateFormat's mutable state unshared
            // between threads. Locale.US keeps the digits and symbols the same whatever the device
            // locale is.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            // Long division truncates to whole milliseconds. For example, 1,234,567 microseconds
            // becomes Date(1234), 1.234 seconds after the epoch, and the SSS field prints 234
            // while the trailing 567 microseconds are dropped.
            return s.format(new Date((timeStamp / 1000)));
        } else {
            // A null return here makes the put in toJSONObject remove the key rather than store a
            // value.
            return null;
        }
    }

}
