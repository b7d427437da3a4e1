/*
 * Flattens device, session, radio, coverage, GNSS, SIM and traffic records into String arrays in a
 * fixed column order, then appends them as CSV rows to one file per record type under the app's
 * private files directory. Each public entry point passes a record to a row builder and then to
 * writeLine or writeLines, along with the record's type string. That string selects a shared lock
 * from IReportManager and a file path that carries a per-type version tag. Missing values are
 * marked by sentinels such as -1, Integer.MAX_VALUE or an infinity, and these become empty fields,
 * so a row's length and column positions stay fixed. Rounded numbers use the DecimalFormat
 * instances built in the constructor, so those formats must exist before any row is built.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.util.LongSparseArray;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds no per-report state besides the formats and the context, and each write opens the target
 * file, appends, and closes it again, so instances can be called repeatedly without setup beyond
 * construction.
 */
class ReportManagerCSVErve implements IReportManager {

	/**
	 * Log tag used for both the debug line naming each target file and the warnings logged when a
	 * write fails.
	 */
	private static final String TAG = "CSVReportManager";
	/**
	 * One format each for 2 to 6 decimals, chosen by getRoundedString. They are built once in
	 * createDecimalFormats and reused for every row rather than created per value.
	 */
	DecimalFormat twoDecimalFormat;
	DecimalFormat threeDecimalFormat;
	DecimalFormat fourDecimalFormat;
	DecimalFormat fiveDecimalFormat;
	DecimalFormat sixDecimalFormat;
	InternalSettings internalSettings;
	/**
	 * Needed only to resolve getFilesDir when the report path is built in createNewCSVFile.
	 */
	Context context;
	/**
	 * Count of leading columns shared by every cellular radio row (indices 0 to 17, filled by
	 * createBaseRadioLine). Each technology's own fields are written at BASE_RADIO_ELEMENTS + n,
	 * so changing this value shifts every technology-specific column.
	 */
	private static final int BASE_RADIO_ELEMENTS = 18;

	/**
	 * Formats are created here, so getRoundedString never sees a null format once construction has
	 * finished.
	 */
	ReportManagerCSVErve(Context context, InternalSettings settings) {
		internalSettings = settings;
		this.context = context;
		createDecimalFormats();
	}

	/**
	 * US symbols with an explicit '.' separator mean a device set to a comma-decimal locale still
	 * writes 1.5, not 1,5. The patterns have no grouping, so 12345.6 stays "12345.6". "0.0#" keeps
	 * at least one and at most two decimals, and each following pattern adds one mandatory digit:
	 * the six-decimal pattern always shows five or six decimals.
	 */
	private void createDecimalFormats() {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		twoDecimalFormat = new DecimalFormat("0.0#", otherSymbols);
		threeDecimalFormat = new DecimalFormat("0.00#", otherSymbols);
		fourDecimalFormat = new DecimalFormat("0.000#", otherSymbols);
		fiveDecimalFormat = new DecimalFormat("0.0000#", otherSymbols);
		sixDecimalFormat = new DecimalFormat("0.00000#", otherSymbols);
	}

	/**
	 * The record's own getType string picks both the lock and the file. If getLock does not
	 * recognise that string, writeLine returns at once and the row is dropped without a log entry.
	 */
	@Override
	public void addReport(Device device) {
		writeLine(getDeviceLine(device), device.getType());
	}

	@Override
	public void addReport(HostApplication hostApplication) {
		writeLine(getHostApplicationLine(hostApplication), hostApplication.getType());
	}

	@Override
	public void addReport(MissingCoverage coverage) {
		writeLine(getMissingCoverageLine(coverage), coverage.getType());
	}

	/**
	 * GSM and WCDMA samples passed one at a time return before any row is built, so only LTE, NR
	 * and other types reach writeLine here. Any other type goes through the RadioUnknown builder,
	 * which yields a zero-length row.
	 */
	@Override
	public void addReport(Radio radio) {
		if (radio instanceof RadioWcdma || radio instanceof RadioGsm)
			return;
		writeLine(getRadioLine(radio), radio.getType());
	}

	/**
	 * The first element's type picks the file and lock for the whole batch, so the array must be
	 * non-empty, or radio[0] throws ArrayIndexOutOfBoundsException. Elements whose reported flag
	 * is set are left out by getRadioLines.
	 */
	@Override
	public void addReport(RadioNr[] radio) {
		writeLines(getRadioLines(radio), radio[0].getType());
	}

	@Override
	public void addReport(RadioLte[] radio) {
		writeLines(getRadioLines(radio), radio[0].getType());
	}

	@Override
	public void addReport(DataUsage dataUsage) {
		writeLine(getDataUsageLine(dataUsage), dataUsage.getType());
	}

	@Override
	public void addReport(Session session) {
		writeLine(getSessionLine(session), session.getType());
	}

	@Override
	public void addReport(SimCard simCard) {
		writeLine(getSimCardLine(simCard), simCard.getType());
	}

	@Override
	public void addReport(Gnss gnss) {
		writeLine(getGnssLine(gnss), gnss.getType());
	}

	/**
	 * Empty body: application lists passed here produce no rows. The same holds for the other
	 * overrides with empty bodies further down.
	 */
	@Override
	public void addApplicationsReport(List<Applications> report) {
	}

	/**
	 * Uses the literal "traffic_sample" as the prefix, not a sample's type. Samples whose report
	 * flag is false are skipped, and a list that filters down to nothing still opens and closes
	 * the file.
	 */
	@Override
	public void addTrafficSampleReports(List<TrafficSample> samples) {
		writeLines(getTrafficSampleLines(samples), "traffic_sample");
	}

	@Override
	public void addProbeSampleReports(LongSparseArray<ProbeSample> samples) {
	}

	@Override
	public void addEchoSampleReports(List<EchoSample> samples) {
	}

	@Override
	public void addAppUsageReports(List<AppUsage> report) {
	}

	@Override
	public void addAppUsageTotalReports(List<AppUsageTotal> appUsageTotals) {
	}

	@Override
	public void addActiveAppsReport(List<ActiveApp> report) {
	}

	@Override
	public void addActiveAppConnectionsReport(List<ActiveAppConnection> report) {
	}

	@Override
	public void addReport(RadioWifi sample) {
	}

	@Override
	public void addReport(RadioWcdma[] samples) {
	}

	@Override
	public void addReport(RadioGsm[] samples) {
	}

	@Override
	public void addReport(HostActivity sample) {
	}

	/**
	 * Builds one row per element in list order, with no filtering, unlike the echo and traffic
	 * builders that check the report flag.
	 */
	private List<String[]> getAppUsageLines(List<AppUsage> report) {
		List<String[]> lines = new ArrayList<>();
		for (AppUsage sample : report) {
			String[] generatedLine = getAppUsageLine(sample);
			lines.add(generatedLine);
		}
		return lines;
	}

	private List<String[]> getAppUsageTotalLines(List<AppUsageTotal> report) {
		List<String[]> lines = new ArrayList<>();
		for (AppUsageTotal sample : report) {
			String[] generatedLine = getAppUsageTotalLine(sample);
			lines.add(generatedLine);
		}
		return lines;
	}

	/**
	 * Produces 14 columns. Negative counters and percentages become empty, and the two max flags
	 * are written as "true" or left empty, never as "false". The uid column is filled only when
	 * hasUid is set, so a uid of 0 can still be written.
	 */
	private String[] getAppUsageLine(AppUsage sample) {
		String[] line;
        line = new String[]{
                Integer.toString(sample.installationNumber),
                Integer.toString(sample.sessionNumber),
                sample.appName,
                sample.packageName,
                Util.getUTCTimestampStringFromMicros(sample.timeStamp),
                sample.rxBytes >= 0 ? Long.toString(sample.rxBytes) : "",
                sample.rxPackets >= 0 ? Long.toString(sample.rxPackets) : "",
                sample.rxPercent >= 0 ? Integer.toString(sample.rxPercent) : "",
                sample.rxMax ? "true" : "",
                sample.txBytes >= 0 ? Long.toString(sample.txBytes) : "",
                sample.txPackets >= 0 ? Long.toString(sample.txPackets) : "",
                sample.txPercent >= 0 ? Integer.toString(sample.txPercent) : "",
                sample.txMax ? "true" : "",
				sample.hasUid ? Integer.toString(sample.uid) : ""
		};
		return line;
	}

	/**
	 * Produces 11 columns and writes every value as it stands, with no sentinel checks. A negative
	 * counter is therefore written as a negative number.
	 */
	private String[] getAppUsageTotalLine(AppUsageTotal sample) {
		String[] line;
        line = new String[]{
                Integer.toString(sample.installationNumber),
                sample.appName,
                sample.packageName,
                Util.getUTCTimestampStringFromMicros(sample.timestamp),
                Long.toString(sample.timestampMonotonic),
                Long.toString(sample.rxBytes),
                Long.toString(sample.rxPackets),
                Long.toString(sample.txBytes),
                Long.toString(sample.txPackets),
                sample.networkType,
				Integer.toString(sample.uid)
		};
		return line;
	}

	/**
	 * Only samples whose report flag is true are kept. For example, with three samples flagged
	 * true, false, true, the result holds two rows in their original order.
	 */
	private List<String[]> getEchoSampleLines(List<EchoSample> samples) {
		List<String[]> lines = new ArrayList<>();
		for (EchoSample sample : samples) {
			if (!sample.report)
				continue;
			String[] generatedLine = getEchoSampleLine(sample);
			lines.add(generatedLine);
		}
		return lines;
	}

	/**
	 * Produces 13 columns. Only the session start goes through the UTC formatter; sentAt,
	 * receivedAt and the server timestamp are written as raw longs.
	 */
	private String[] getEchoSampleLine(EchoSample sample) {
		String[] line;
		line = new String[]{
                /*0*/Integer.toString(sample.installationNumber),
                Integer.toString(sample.sessionNumber),
                Util.getUTCTimestampStringFromMicros(sample.sessionStartedWallClock),
                Long.toString(sample.seq),
                Long.toString(sample.rtt),
                Long.toString(sample.sentAt),
                Long.toString(sample.receivedAt),
                Long.toString(sample.srvReceiveTimestamp),
                Integer.toString(sample.serverProcessingOffset),
                Integer.toString(sample.sentNetworkType),
                Integer.toString(sample.receivedNetworkType),
                Integer.toString(sample.sentState),

				sample.ipAddress
		};
		return line;
	}

	/**
	 * Walks the LongSparseArray by index with valueAt, which follows ascending key order, so rows
	 * come out sorted by key. A relativeOWD of Long.MIN_VALUE marks a missing value and becomes an
	 * empty field.
	 */
	private List<String[]> getProbeSampleLines(LongSparseArray<ProbeSample> samples) {
		List<String[]> lines = new ArrayList<>();
		for (int i = 0; i < samples.size(); i++) {
			ProbeSample sample = samples.valueAt(i);
			String[] line = new String[]{
                     /*0*/Integer.toString(sample.installationNumber),
                    Integer.toString(sample.sessionNumber),
                    Long.toString(sample.seq),
                    Long.toString(sample.sendAt),
                    Long.toString(sample.receivedAt),
                    sample.relativeOWD > Long.MIN_VALUE ? Long.toString(sample.relativeOWD) : "",
                    Util.getUTCTimestampStringFromMicros(sample.sessionStartedWallclock)
			};
			lines.add(line);
		}
		return lines;
	}



    /**
     * Same filter as the echo rows: a sample is written only when its report flag is true.
     */
    private List<String[]> getTrafficSampleLines(List<TrafficSample> samples) {
        List<String[]> lines = new ArrayList<>();
        for (TrafficSample sample : samples) {
			if (!sample.report)
				continue;
			String[] generatedLine = getTrafficSampleLine(sample);
            lines.add(generatedLine);
        }
        return lines;
    }

    /**
     * Produces 17 columns. Indices 8 to 15 are fixed empty placeholders, so the wall-clock start
     * time always lands at index 16. Removing a placeholder would move that column.
     */
    private String[] getTrafficSampleLine(TrafficSample sample) {
        String[] line;
        line = new String[]{
                /*0*/Integer.toString(sample.installationNumber),
					Integer.toString(sample.sessionNumber),
                    Integer.toString(sample.sample),
                    sample.directionString,
					Long.toString(sample.startedMonotonic),
					Long.toString(sample.duration),
					Long.toString(sample.bytes),
                    Long.toString(sample.packets),
                    /*8*/"",
					/*9*/"",
					/*10*/"",
					/*11*/"",
					/*12*/"",
					/*13*/"",
					/*14*/"",
					/*15*/"",
					/*16*/Util.getUTCTimestampStringFromMicros(sample.startedWallclock),
        };
        return line;
    }

	/**
	 * Produces 12 columns in the order the getters appear. String getters are passed through
	 * unchanged, with no empty-string substitution.
	 */
	private String[] getDeviceLine(Device device) {
		String[] line;
		line = new String[]{
				/*0*/Integer.toString(device.getInstallationNumber()),
				Integer.toString(device.getDeviceId()),
				Integer.toString(device.getAndroidSdkVersion()),
				device.getVendor(),
				device.getModel(),
				device.getOsVersion(),
				device.getPlatform(),
				device.getLanguage(),
				Util.getUTCTimestampStringFromMicros(device.getTimeStamp()),
				device.getFirmwareVersion(),
				device.getBootloader(),
				device.getRadioFirmwareVersion()
		};
		return line;
	}

	/**
	 * Produces 8 columns, with the timestamp last.
	 */
	private String[] getHostApplicationLine(HostApplication hostApplication) {
		String[] line;
		line = new String[]{
				/*0*/Integer.toString(hostApplication.getInstallationNumber()),
				Integer.toString(hostApplication.getHostApplicationId()),
				hostApplication.getVersion(),
				hostApplication.getPackageName(),
				hostApplication.getName(),
				hostApplication.getLicenseKey(),
				hostApplication.getCoreSdkVersion(),
				Util.getUTCTimestampStringFromMicros(hostApplication.getTimeStamp())
		};
		return line;
	}

	/**
	 * Produces 28 columns. Latitude, longitude and tileId depend on hasLocation, while the other
	 * location fields each check their own sentinel (-1 or negative infinity), so 0 counts as a
	 * real value. Speed is rounded to six decimals and altitude to two: an altitude of 123.456
	 * becomes "123.46".
	 */
	private String[] getMissingCoverageLine(MissingCoverage coverage) {
		String[] line;
		line = new String[]{
				/*0*/Integer.toString(coverage.installationNumber),
                Util.getUTCTimestampStringFromMicros(coverage.timestamp),
                Integer.toString(coverage.cellTech),
                coverage.networkMCC,
                coverage.networkMNC,
                coverage.subscriberMCC,
                coverage.subscriberMNC,
                coverage.voiceAvailable ? "true" : "false",
                Integer.toString(coverage.cells2G),
                Integer.toString(coverage.registeredCells2G),
                Integer.toString(coverage.cells3G),
                Integer.toString(coverage.registeredCells3G),
                Integer.toString(coverage.cells4G),
                Integer.toString(coverage.registeredCells4G),
                Integer.toString(coverage.cells5G),
                Integer.toString(coverage.registeredCells5G),
                coverage.hasLocation ? Double.toString(coverage.latitude) : "",
                coverage.hasLocation ? Double.toString(coverage.longitude) : "",
                coverage.hasLocation ? Long.toString(coverage.tileId) : "",
                coverage.locationTime > -1 ? Util.getUTCTimestampStringFromMicros(coverage.locationTime) : "",
				coverage.locationSpeed > -1 ? getRoundedString(coverage.locationSpeed, 6) : "",
				coverage.locationAccuracy > -1 ? Float.toString(coverage.locationAccuracy) : "",
                coverage.altitude > Double.NEGATIVE_INFINITY ? getRoundedString(coverage.altitude, 2) : "",
                coverage.altitudeAccuracy > -1 ? getRoundedString(coverage.altitudeAccuracy, 2) : "",
                coverage.type,
				coverage.dataAvailable ? "true" : "false",
				coverage.outOfService ? "true" : "false",
				coverage.sdkVersion
        };
		return line;
	}

	/**
	 * Dispatches on the type string, not on the runtime class, so each string must match the class
	 * it is cast to. Any string not listed goes to the RadioUnknown builder.
	 */
	private String[] getRadioLine(Radio radio) {
		switch (radio.getType()) {
			case "radio_lte" : return createRadioLine((RadioLte)radio);
			case "radio_nr" : return createRadioLine((RadioNr)radio);
			case "radio_wcdma" : return createRadioLine((RadioWcdma)radio);
			case "radio_gsm" : return createRadioLine((RadioGsm)radio);
			default: return createRadioLine((RadioUnknown)radio);
		}
	}

	/**
	 * Skips radios whose reported flag is already set and does not change the flag itself. For
	 * example, with three radios where only the second is reported, two rows are returned.
	 */
	private List<String[]> getRadioLines(Radio[] radios) {
		List<String[]> lines = new ArrayList<>();
		for (int i = 0 ; i < radios.length ; i++) {
			if (radios[i].reported)
				continue;
			lines.add(getRadioLine(radios[i]));

		}
		return lines;
	}

	/**
	 * GSM row: 33 columns (18 shared plus 15). Integer.MAX_VALUE marks a missing value, and the
	 * location request time is written only when hasLocation is set and the time is positive.
	 */
	private String[] createRadioLine(RadioGsm sample) {
		String[] line;
		line = createBaseRadioLine(BASE_RADIO_ELEMENTS + 15, sample);
		line[BASE_RADIO_ELEMENTS + 0] = sample.rssi < Integer.MAX_VALUE ? Integer.toString(sample.rssi) : "";
		line[BASE_RADIO_ELEMENTS + 1] = sample.ber < Integer.MAX_VALUE ? Integer.toString(sample.ber) : "";
		line[BASE_RADIO_ELEMENTS + 2] = sample.receivePower < Integer.MAX_VALUE ? Integer.toString(sample.receivePower) : "";
		line[BASE_RADIO_ELEMENTS + 3] = sample.arfcn < Integer.MAX_VALUE ? Integer.toString(sample.arfcn) : "";
		line[BASE_RADIO_ELEMENTS + 4] = sample.asu < Integer.MAX_VALUE ? Integer.toString(sample.asu) : "";
		line[BASE_RADIO_ELEMENTS + 5] = sample.hasLocation && sample.locationRequestTime > 0 ?
				Util.getUTCTimestampStringFromMicros(sample.locationRequestTime) : "";
		line[BASE_RADIO_ELEMENTS + 6] = sample.firstNRSA;
		line[BASE_RADIO_ELEMENTS + 7] = sample.firstNR;
		line[BASE_RADIO_ELEMENTS + 8] = sample.first4G;
		line[BASE_RADIO_ELEMENTS + 9] = sample.subscriberMCC;
		line[BASE_RADIO_ELEMENTS + 10] = sample.subscriberMNC;
		line[BASE_RADIO_ELEMENTS + 11] = sample.cellMCC;
		line[BASE_RADIO_ELEMENTS + 12] = sample.cellMNC;
		line[BASE_RADIO_ELEMENTS + 13] = sample.cellInfoTimestamp > 0 ? Util.getUTCTimestampStringFromMicros(sample.cellInfoTimestamp) : "";
		line[BASE_RADIO_ELEMENTS + 14] = Integer.toString(sample.connectionNumber);
		return line;
	}
	/**
	 * LTE row: 56 columns (18 shared plus 38). Several flags are stored as ints: 0 writes "false",
	 * 1 writes "true", and any other value is left empty.
	 */
	private String[] createRadioLine(RadioLte sample) {
		String[] line;
		line = createBaseRadioLine(BASE_RADIO_ELEMENTS + 38, sample);
		line[BASE_RADIO_ELEMENTS + 0] = sample.asu < Integer.MAX_VALUE ? Integer.toString(sample.asu) : "";
		line[BASE_RADIO_ELEMENTS + 1] = sample.rsrq < Integer.MAX_VALUE ? Integer.toString(sample.rsrq) : "";
		line[BASE_RADIO_ELEMENTS + 2] = sample.rsrp < Integer.MAX_VALUE ? Integer.toString(sample.rsrp) : "";
		line[BASE_RADIO_ELEMENTS + 3] = sample.cqi < Integer.MAX_VALUE ? Integer.toString(sample.cqi) : "";
		line[BASE_RADIO_ELEMENTS + 4] = sample.rssnr < Integer.MAX_VALUE ? Integer.toString(sample.rssnr) : "";
		line[BASE_RADIO_ELEMENTS + 5] = sample.dbm < Integer.MAX_VALUE ? Integer.toString(sample.dbm) : "";
		line[BASE_RADIO_ELEMENTS + 6] = sample.earfcn < Integer.MAX_VALUE ? Integer.toString(sample.earfcn) : "";
		// Tri-state encoding: 0 and 1 map to "false" and "true", and any other value (for example
		// -1) means unknown and gives an empty field.
		switch (sample.carrierAggregation) {
			case 0: line[BASE_RADIO_ELEMENTS + 7] = "false"; break;
			case 1: line[BASE_RADIO_ELEMENTS + 7] = "true"; break;
			default: line[BASE_RADIO_ELEMENTS + 7] = "";
		}
		line[BASE_RADIO_ELEMENTS + 8] = sample.hasLocation && sample.locationRequestTime > 0 ?
				Util.getUTCTimestampStringFromMicros(sample.locationRequestTime) : "";
		line[BASE_RADIO_ELEMENTS + 9] = sample.timingAdvance < Integer.MAX_VALUE ? Integer.toString(sample.timingAdvance) : "";
		switch (sample.endcAvailable) {
			case 0: line[BASE_RADIO_ELEMENTS + 10] = "false"; break;
			case 1: line[BASE_RADIO_ELEMENTS + 10] = "true"; break;
			default: line[BASE_RADIO_ELEMENTS + 10] = "";
		}
		switch (sample.nrAvailable) {
			case 0: line[BASE_RADIO_ELEMENTS + 11] = "false"; break;
			case 1: line[BASE_RADIO_ELEMENTS + 11] = "true"; break;
			default: line[BASE_RADIO_ELEMENTS + 11] = "";
		}
		line[BASE_RADIO_ELEMENTS + 12] = sample.nrState;
		line[BASE_RADIO_ELEMENTS + 13] = sample.sectorId < Integer.MAX_VALUE ? Integer.toString(sample.sectorId) : "";
		line[BASE_RADIO_ELEMENTS + 14] = sample.firstNRSA;
		line[BASE_RADIO_ELEMENTS + 15] = sample.firstNR;
		line[BASE_RADIO_ELEMENTS + 16] = sample.first4G;
		line[BASE_RADIO_ELEMENTS + 17] = sample.subscriberMCC;
		line[BASE_RADIO_ELEMENTS + 18] = sample.subscriberMNC;
		line[BASE_RADIO_ELEMENTS + 19] = sample.cellMCC;
		line[BASE_RADIO_ELEMENTS + 20] = sample.cellMNC;
		line[BASE_RADIO_ELEMENTS + 21] = sample.cellInfoTimestamp > 0 ? Util.getUTCTimestampStringFromMicros(sample.cellInfoTimestamp) : "";
		// Five per-carrier bandwidth slots, followed by their sum and count. Values of -1 or below
		// become empty, while 0 is written as "0".
		line[BASE_RADIO_ELEMENTS + 22] = sample.bandwidth1 > -1 ? Integer.toString(sample.bandwidth1) : "";
		line[BASE_RADIO_ELEMENTS + 23] = sample.bandwidth2 > -1 ? Integer.toString(sample.bandwidth2) : "";
		line[BASE_RADIO_ELEMENTS + 24] = sample.bandwidth3 > -1 ? Integer.toString(sample.bandwidth3) : "";
		line[BASE_RADIO_ELEMENTS + 25] = sample.bandwidth4 > -1 ? Integer.toString(sample.bandwidth4) : "";
		line[BASE_RADIO_ELEMENTS + 26] = sample.bandwidth5 > -1 ? Integer.toString(sample.bandwidth5) : "";
		line[BASE_RADIO_ELEMENTS + 27] = sample.bandwidthSum > -1 ? Integer.toString(sample.bandwidthSum) : "";
		line[BASE_RADIO_ELEMENTS + 28] = sample.bandwidthCount > -1 ? Integer.toString(sample.bandwidthCount) : "";
		line[BASE_RADIO_ELEMENTS + 29] = sample.pci < Integer.MAX_VALUE ? Integer.toString(sample.pci) : "";
		switch (sample.primaryCell) {
			case 0: line[BASE_RADIO_ELEMENTS + 30] = "false"; break;
			case 1: line[BASE_RADIO_ELEMENTS + 30] = "true"; break;
			default: line[BASE_RADIO_ELEMENTS + 30] = "";
		}
		line[BASE_RADIO_ELEMENTS + 31] = Integer.toString(sample.connectionNumber);
		// Per-carrier band slots follow the same rule as the bandwidth slots: only values of -1 or
		// below are left empty.
		line[BASE_RADIO_ELEMENTS + 32] = sample.cellBand1 > -1 ? Integer.toString(sample.cellBand1) : "";
		line[BASE_RADIO_ELEMENTS + 33] = sample.cellBand2 > -1 ? Integer.toString(sample.cellBand2) : "";
		line[BASE_RADIO_ELEMENTS + 34] = sample.cellBand3 > -1 ? Integer.toString(sample.cellBand3) : "";
		line[BASE_RADIO_ELEMENTS + 35] = sample.cellBand4 > -1 ? Integer.toString(sample.cellBand4) : "";
		line[BASE_RADIO_ELEMENTS + 36] = sample.cellBand5 > -1 ? Integer.toString(sample.cellBand5) : "";

		line[BASE_RADIO_ELEMENTS + 37] = sample.bandwidth < Integer.MAX_VALUE ? Integer.toString(sample.bandwidth) : "";
		return line;
	}

	/**
	 * WCDMA row: 31 columns (18 shared plus 13). Unlike the GSM, LTE and NR rows, connectionNumber
	 * is written only when it is positive, so 0 gives an empty field here.
	 */
	private String[] createRadioLine(RadioWcdma sample) {
		String[] line;
		line = createBaseRadioLine(BASE_RADIO_ELEMENTS + 13, sample);
		line[BASE_RADIO_ELEMENTS + 0] = sample.asu < Integer.MAX_VALUE ? Integer.toString(sample.asu) : "";
		line[BASE_RADIO_ELEMENTS + 1] = sample.receivePower < Integer.MAX_VALUE ? Integer.toString(sample.receivePower) : "";
		line[BASE_RADIO_ELEMENTS + 2] = sample.uarfcn < Integer.MAX_VALUE ? Integer.toString(sample.uarfcn) : "";
		line[BASE_RADIO_ELEMENTS + 3] = sample.hasLocation && sample.locationRequestTime > 0 ?
				Util.getUTCTimestampStringFromMicros(sample.locationRequestTime) : "";
		line[BASE_RADIO_ELEMENTS + 4] = sample.firstNRSA;
		line[BASE_RADIO_ELEMENTS + 5] = sample.firstNR;
		line[BASE_RADIO_ELEMENTS + 6] = sample.first4G;
		line[BASE_RADIO_ELEMENTS + 7] = sample.subscriberMCC;
		line[BASE_RADIO_ELEMENTS + 8] = sample.subscriberMNC;
		line[BASE_RADIO_ELEMENTS + 9] = sample.cellMCC;
		line[BASE_RADIO_ELEMENTS + 10] = sample.cellMNC;
		line[BASE_RADIO_ELEMENTS + 11] = sample.cellInfoTimestamp > 0 ? Util.getUTCTimestampStringFromMicros(sample.cellInfoTimestamp) : "";
		line[BASE_RADIO_ELEMENTS + 12] = sample.connectionNumber > 0 ? Integer.toString(sample.connectionNumber) : "";
		return line;
	}

	/**
	 * NR row: 51 columns (18 shared plus 33). nci is a long, so its missing marker is
	 * Long.MAX_VALUE, while the other signal fields use Integer.MAX_VALUE.
	 */
	private String[] createRadioLine(RadioNr sample) {
		String[] line;
		line = createBaseRadioLine(BASE_RADIO_ELEMENTS + 33, sample);
		line[BASE_RADIO_ELEMENTS + 0] = sample.nci < Long.MAX_VALUE ? Long.toString(sample.nci) : "";
		line[BASE_RADIO_ELEMENTS + 1] = sample.asu < Integer.MAX_VALUE ? Integer.toString(sample.asu) : "";
		line[BASE_RADIO_ELEMENTS + 2] = sample.csiRsrp < Integer.MAX_VALUE ? Integer.toString(sample.csiRsrp) : "";
		line[BASE_RADIO_ELEMENTS + 3] = sample.csiRsrq < Integer.MAX_VALUE ? Integer.toString(sample.csiRsrq) : "";
		line[BASE_RADIO_ELEMENTS + 4] = sample.csiSinr < Integer.MAX_VALUE ? Integer.toString(sample.csiSinr) : "";
		line[BASE_RADIO_ELEMENTS + 5] = sample.ssRsrp < Integer.MAX_VALUE ? Integer.toString(sample.ssRsrp) : "";
		line[BASE_RADIO_ELEMENTS + 6] = sample.ssRsrq < Integer.MAX_VALUE ? Integer.toString(sample.ssRsrq) : "";
		line[BASE_RADIO_ELEMENTS + 7] = sample.ssSinr < Integer.MAX_VALUE ? Integer.toString(sample.ssSinr) : "";
		line[BASE_RADIO_ELEMENTS + 8] = sample.dbm < Integer.MAX_VALUE ? Integer.toString(sample.dbm) : "";
		line[BASE_RADIO_ELEMENTS + 9] = sample.nrarfcn < Integer.MAX_VALUE ? Integer.toString(sample.nrarfcn) : "";
		line[BASE_RADIO_ELEMENTS + 10] = sample.hasLocation && sample.locationRequestTime > 0 ?
				Util.getUTCTimestampStringFromMicros(sample.locationRequestTime) : "";
		line[BASE_RADIO_ELEMENTS + 11] = sample.firstNRSA;
		line[BASE_RADIO_ELEMENTS + 12] = sample.firstNR;
		line[BASE_RADIO_ELEMENTS + 13] = sample.first4G;
		line[BASE_RADIO_ELEMENTS + 14] = sample.subscriberMCC;
		line[BASE_RADIO_ELEMENTS + 15] = sample.subscriberMNC;
		line[BASE_RADIO_ELEMENTS + 16] = sample.cellMCC;
		line[BASE_RADIO_ELEMENTS + 17] = sample.cellMNC;
		line[BASE_RADIO_ELEMENTS + 18] = sample.cellInfoTimestamp > 0 ? Util.getUTCTimestampStringFromMicros(sample.cellInfoTimestamp) : "";
		// Same 0, 1 or other encoding as the LTE flags, so an unknown primary-cell state becomes
		// an empty field.
		switch (sample.primaryCell) {
			case 0: line[BASE_RADIO_ELEMENTS + 19] = "false"; break;
			case 1: line[BASE_RADIO_ELEMENTS + 19] = "true"; break;
			default: line[BASE_RADIO_ELEMENTS + 19] = "";
		}
		line[BASE_RADIO_ELEMENTS + 20] = Integer.toString(sample.connectionNumber);
		line[BASE_RADIO_ELEMENTS + 21] = sample.bandwidth1 > -1 ? Integer.toString(sample.bandwidth1) : "";
		line[BASE_RADIO_ELEMENTS + 22] = sample.bandwidth2 > -1 ? Integer.toString(sample.bandwidth2) : "";
		line[BASE_RADIO_ELEMENTS + 23] = sample.bandwidth3 > -1 ? Integer.toString(sample.bandwidth3) : "";
		line[BASE_RADIO_ELEMENTS + 24] = sample.bandwidth4 > -1 ? Integer.toString(sample.bandwidth4) : "";
		line[BASE_RADIO_ELEMENTS + 25] = sample.bandwidth5 > -1 ? Integer.toString(sample.bandwidth5) : "";
		line[BASE_RADIO_ELEMENTS + 26] = sample.bandwidthSum > -1 ? Integer.toString(sample.bandwidthSum) : "";
		line[BASE_RADIO_ELEMENTS + 27] = sample.bandwidthCount > -1 ? Integer.toString(sample.bandwidthCount) : "";
		line[BASE_RADIO_ELEMENTS + 28] = sample.cellBand1 > -1 ? Integer.toString(sample.cellBand1) : "";
		line[BASE_RADIO_ELEMENTS + 29] = sample.cellBand2 > -1 ? Integer.toString(sample.cellBand2) : "";
		line[BASE_RADIO_ELEMENTS + 30] = sample.cellBand3 > -1 ? Integer.toString(sample.cellBand3) : "";
		line[BASE_RADIO_ELEMENTS + 31] = sample.cellBand4 > -1 ? Integer.toString(sample.cellBand4) : "";
		line[BASE_RADIO_ELEMENTS + 32] = sample.cellBand5 > -1 ? Integer.toString(sample.cellBand5) : "";
		return line;
	}

	/**
	 * Returns a zero-length row, so an unknown radio passed to addReport(Radio) is handed to
	 * CSVWriter with no fields.
	 */
	private String[] createRadioLine(RadioUnknown sample) {
		return new String[0];
	}

	/**
	 * Fills indices 0 to 17 of an array of the given size, so elements must be at least
	 * BASE_RADIO_ELEMENTS. The caller then fills the rest. Identifiers must be greater than -1 and
	 * below Integer.MAX_VALUE: a cellId of 12345 is written, while -1 or Integer.MAX_VALUE gives
	 * "". Latitude and longitude use six decimals, so 59.1234567 becomes "59.123457".
	 */
	private String[] createBaseRadioLine(int elements, Radio sample) {
		String[] line;
		line = new String[elements];
		line[0] = Integer.toString(sample.installationNumber);
		line[1] = sample.sessionNumber > -1 ? Integer.toString(sample.sessionNumber) : "";
		line[2] = Util.getUTCTimestampStringFromMicros(sample.timeStamp);
		line[3] = sample.baseStationId > -1 && sample.baseStationId < Integer.MAX_VALUE ? Integer.toString(sample.baseStationId) : "";
		line[4] = sample.cellId > -1 && sample.cellId < Integer.MAX_VALUE ? Integer.toString(sample.cellId) : "";
		line[5] = sample.areaCode > -1 && sample.areaCode < Integer.MAX_VALUE ? Integer.toString(sample.areaCode) : "";
		line[6] = sample.netType > -1 ? Integer.toString(sample.netType) : "";
		line[7] = sample.signalStrength > -1 && sample.signalStrength < Integer.MAX_VALUE ? Integer.toString(sample.signalStrength) : "";
		line[8] = sample.networkMCC;
		line[9] = sample.networkMNC;
		line[10] = sample.hasLocation ? getRoundedString(sample.latitude, 6) : "";
		line[11] = sample.hasLocation ? getRoundedString(sample.longitude, 6) : "";
		line[12] = sample.hasLocation && sample.locationAccuracy > -1 ? getRoundedString(sample.locationAccuracy, 2) : "";
		// Unlike the other location columns, the location time has no sentinel check of its own,
		// and hasLocation alone decides whether it is written.
		line[13] = sample.hasLocation ? Util.getUTCTimestampStringFromMicros(sample.locationTime) : "";
		line[14] = sample.hasLocation && sample.locationSpeed > -1 ? getRoundedString(sample.locationSpeed, 2) : "";
		line[15] = sample.hasLocation && sample.altitude > Double.NEGATIVE_INFINITY ? getRoundedString(sample.altitude, 2) : "";
		line[16] = sample.hasLocation && sample.altitudeAccuracy > -1 ? getRoundedString(sample.altitudeAccuracy, 2) : "";
		line[17] = sample.hasLocation ? Long.toString(sample.tileId) : "";
		return line;
	}

	/**
	 * Produces 7 columns: the timestamp and the technology string, then downlink and uplink bytes
	 * and packets.
	 */
	private String[] getDataUsageLine(DataUsage dataUsage) {
		String[] line;
		line = new String[]{
				/*0*/Integer.toString(dataUsage.getInstallationNumber()),
				Util.getUTCTimestampStringFromMicros(dataUsage.getTimestamp()),
				dataUsage.getTechString(),
				Long.toString(dataUsage.getDlBytes()),
				Long.toString(dataUsage.getDlPackets()),
				Long.toString(dataUsage.getUlBytes()),
				Long.toString(dataUsage.getUlPackets())
		};
		return line;
	}

	/**
	 * Has a fixed 99 slots, each assigned by index. Slots 28 and 42 are always empty. A new column
	 * needs both a larger array and a new assignment, since an unassigned slot stays null.
	 */
	private String[] getSessionLine(Session session) {
		String[] line = new String[99];
		line[0] = Integer.toString(session.getInstallationNumber());
		line[1] = Integer.toString(session.getSessionNumber());
		line[2] = Integer.toString(session.getUserSession());
		line[3] = session.hasLocation ? Double.toString(session.getLatitude()) : "";
		line[4] = session.hasLocation ? Double.toString(session.getLongitude()) : "";
		line[5] = session.hasLocation ? session.getLocationSource() : "";
		line[6] = session.hasLocation ? Util.getUTCTimestampStringFromMicros(session.getLocationTime()) : "";
		line[7] = session.hasLocation && session.getLocationSpeed() > -1 ? Float.toString(session.getLocationSpeed()) : "";
		line[8] = session.hasLocation && session.getLocationAccuracy() > -1 ?
				Float.toString(session.getLocationAccuracy()) :
				"";
		line[9] = session.hasLocation && session.getAltitude() > Double.NEGATIVE_INFINITY ?
				Double.toString(session.getAltitude()) :
				"";
		line[10] = session.hasLocation && session.getAltitudeAccuracy() > -1 ?
				Float.toString(session.getAltitudeAccuracy()) : "";
		line[11] = session.hasLocation ? Long.toString(session.getTileId()) : "";
		line[12] = Long.toString(session.getDuration());
		line[13] = Long.toString(session.getStartedMonotonic());
		line[14] = Util.getUTCTimestampStringFromMicros(session.getStartedWallclock());
		// The speed, duration and byte-total columns use greater than zero as their test, so a
		// measured value of 0 is written as empty, unlike the latency columns, which accept 0.
		line[15] = session.getDownloadConstrainedSpeed() > 0 ? getRoundedString(session.getDownloadConstrainedSpeed(), 2)
				: "";
		line[16] = session.getDownloadConstrainedDuration() > 0 ?
				Long.toString(session.getDownloadConstrainedDuration()) : "";
		line[17] = session.getDownloadUnconstrainedSpeed() > 0 ? getRoundedString(session.getDownloadUnconstrainedSpeed(), 2)
				: "";
		line[18] = session.getDownloadUnconstrainedDuration() > 0 ?
				Long.toString(session.getDownloadUnconstrainedDuration()) : "";
		line[19] = session.getDownloadTotalBytes() > 0 ? Long.toString(session.getDownloadTotalBytes()) : "";
		line[20] = session.getUploadConstrainedSpeed() > 0 ?
				getRoundedString(session.getUploadConstrainedSpeed(), 2) : "";
		line[21] = session.getUploadConstrainedDuration() > 0 ?
				Long.toString(session.getUploadConstrainedDuration()) : "";
		line[22] = session.getUploadUnconstrainedSpeed() > 0 ?
				getRoundedString(session.getUploadUnconstrainedSpeed(), 2) : "";
		line[23] = session.getUploadUnconstrainedDuration() > 0 ?
				Long.toString(session.getUploadUnconstrainedDuration()) : "";
		line[24] = session.getUploadTotalBytes() > 0 ? Long.toString(session.getUploadTotalBytes()) : "";
		// Latency and its average deviation are rounded to two decimals, so a latency of 23.456
		// becomes "23.46". The maximum is a long and is written without rounding.
		line[25] = session.getLatency() > -1 ? getRoundedString(session.getLatency(), 2) : "";
		line[26] = session.getLatencyAverageDeviation() > -1 ? getRoundedString(session.getLatencyAverageDeviation(), 2) : "";
		line[27] = session.getLatencyMax() > -1 ? Long.toString(session.getLatencyMax()) : "";
		line[28] = "";
        line[29] = session.getProbeServerIpAddress();
		line[30] = Double.toString(session.getBatteryLevel());
		line[31] = session.getTechType();
		line[32] = Integer.toString(session.getCellTech());
		line[33] = session.getSsid();
		line[34] = session.getBssid();
		line[35] = session.isHostApplicationActive() ? "true" : "false";
		line[36] = session.isScreenOn() ? "true" : "false";
		line[37] = Integer.toString(session.getDeviceId());
		line[38] = Integer.toString(session.getHostApplicationId());
		line[39] = session.simCardId > -1 ? Integer.toString(session.simCardId) : "";
		line[40] = session.isSimChanged() ? "true" : "false";
		line[41] = session.isJobService() ? "true" : "false";
		line[42] = "";
		// Roaming and multi-SIM use a different encoding from the radio flags: 1 means "false", 2
		// means "true", and anything else, including 0, is left empty.
		switch (session.isRoaming) {
			case 1: line[43] = "false"; break;
			case 2: line[43] = "true"; break;
			default: line[43] = "";
		}
		switch (session.multiSim) {
			case 1: line[44] = "false"; break;
			case 2: line[44] = "true"; break;
			default: line[44] = "";
		}
		line[45] = session.networkMCC;
		line[46] = session.networkMNC;
		line[47] = session.optional1;
		line[48] = session.optional2;
		line[49] = session.optional3;
		// The primary cell id and, at index 98, the secondary one both go through isValidCellId,
		// because they are longs that may carry either an int or a long sentinel.
		line[50] = isValidCellId(session.cellId) ? Long.toString(session.cellId) : "";
		line[51] = session.areaCode > -1 && session.areaCode < Integer.MAX_VALUE ? Integer.toString(session.areaCode) : "";
		line[52] = session.arfcn > -1 && session.arfcn < Integer.MAX_VALUE ? Integer.toString(session.arfcn) : "";
		line[53] = session.signalStrength < Integer.MAX_VALUE ? Integer.toString(session.signalStrength) : "";
		line[54] = session.deviceModel;
		line[55] = session.deviceOsVersion;
		line[56] = session.deviceVendor;
		line[57] = session.hostApplicationName;
		line[58] = session.hostApplicationPackageName;
		line[59] = session.hostApplicationVersion;
		// The SDK version and licence key are copied as they are, so a null here is passed to
		// CSVWriter as it stands.
		line[60] = session.sdkVersion;
		line[61] = session.licenceKey;
		line[62] = session.downloadTotalPackets > 0 ? Long.toString(session.downloadTotalPackets) : "";
		line[63] = session.uploadTotalPackets > 0 ? Long.toString(session.uploadTotalPackets) : "";
		line[64] = Integer.toString(session.probesReceived);
		line[65] = Integer.toString(session.probesLost);
		line[66] = Integer.toString(session.echosSent);
		line[67] = Integer.toString(session.echosReceived);
		// Average speeds have no sentinel check and are always rounded, so a speed of 0 is written
		// as "0.0".
		line[68] = getRoundedString(session.downloadAverageSpeed, 2);
		line[69] = getRoundedString(session.uploadAverageSpeed, 2);
		line[70] = session.nrState;
		line[71] = session.hasLocation && session.locationRequestTime > 0 ?
				Util.getUTCTimestampStringFromMicros(session.locationRequestTime) : "";
		line[72] = session.subscriberMCC;
		line[73] = session.subscriberMNC;
		line[74] = session.simCardName;
		line[75] = Long.toString(session.serviceUptime);
		line[76] = Long.toString(session.serviceStartedOn);
        line[77] = session.endReason;
    	line[78] = session.latencyMin < Integer.MAX_VALUE ? Long.toString(session.latencyMin) : "";
        line[79] = session.dlSpeedAverageDeviation > -1 ? getRoundedString(session.dlSpeedAverageDeviation, 2) : "";
        line[80] = session.ulSpeedAverageDeviation > -1 ? getRoundedString(session.ulSpeedAverageDeviation, 2) : "";
        line[81] = session.dlBytesAverageDeviation > -1 ? getRoundedString(session.dlBytesAverageDeviation, 2) : "";
        line[82] = session.ulBytesAverageDeviation > -1 ? getRoundedString(session.ulBytesAverageDeviation, 2) : "";
        line[83] = session.dlPacketsAverageDeviation > -1 ? getRoundedString(session.dlPacketsAverageDeviation, 2) : "";
        line[84] = session.ulPacketsAverageDeviation > -1 ? getRoundedString(session.ulPacketsAverageDeviation, 2) : "";
        line[85] = session.voiceCall > 0 ? Long.toString(session.voiceCall) : "";
        // Each one-way-delay statistic has its own empty marker: the average and deviation at
        // Double.MAX_VALUE, the minimum at Long.MAX_VALUE and the maximum at Long.MIN_VALUE.
        line[86] = session.probeRelativeOWDAvg < Double.MAX_VALUE ? getRoundedString(session.probeRelativeOWDAvg, 2) : "";
        line[87] = session.probeRelativeOWDAverageDeviation < Double.MAX_VALUE ? getRoundedString(session.probeRelativeOWDAverageDeviation, 2) : "";
        line[88] = session.probeRelativeOWDMin < Long.MAX_VALUE ? Long.toString(session.probeRelativeOWDMin) : "";
        line[89] = session.probeRelativeOWDMax > Long.MIN_VALUE ? Long.toString(session.probeRelativeOWDMax) : "";
        line[90] = session.echosOutOfOrder >= 0 ? Integer.toString(session.echosOutOfOrder) : "";
        line[91] = session.echosJitter > -1 ? getRoundedString(session.echosJitter, 2) : "";
        line[92] = session.echoDuplicates >= 0 ? Integer.toString(session.echoDuplicates) : "";
        // The echo server processing offset follows the same pattern: the minimum is empty at
        // Integer.MAX_VALUE, the maximum at Integer.MIN_VALUE, and the average when it is -1 or
        // below.
        line[93] = session.echoServerProcessingOffsetMin < Integer.MAX_VALUE ? Integer.toString(session.echoServerProcessingOffsetMin) : "";
        line[94] = session.echoServerProcessingOffsetMax > Integer.MIN_VALUE ? Integer.toString(session.echoServerProcessingOffsetMax) : "";
        line[95] = session.echoServerProcessingOffsetAvg > -1 ? getRoundedString(session.echoServerProcessingOffsetAvg, 2) : "";
        line[96] = session.cellMCC;
        line[97] = session.cellMNC;
        line[98] = isValidCellId(session.cellIdSecondary) ? Long.toString(session.cellIdSecondary) : "";

		return line;
	}

	/**
	 * Rejects negatives and both integer maxima. For example, 2147483647 and 9223372036854775807
	 * give false, while 268435455 gives true.
	 */
	private boolean isValidCellId(long cellId) {
		return cellId > -1 && cellId != Integer.MAX_VALUE && cellId != Long.MAX_VALUE;
	}

	/**
	 * Produces 13 columns. The timestamp is written only when positive. The minimum AGC level uses
	 * positive infinity as its missing marker, while the maximum, averages and variance use
	 * negative infinity.
	 */
	private String[] getGnssLine(Gnss gnss) {
		String[] line;
		line = new String[]{
				/*0*/Integer.toString(gnss.installationNumber),
                gnss.sessionNumber > -1 ? Integer.toString(gnss.sessionNumber) : "",
				gnss.timestamp > 0 ? Util.getUTCTimestampStringFromMicros(gnss.timestamp) : "",
				Integer.toString(gnss.satelliteCount),
				Integer.toString(gnss.satelliteCountAll),
				gnss.maxCn0DbHz > Double.NEGATIVE_INFINITY ?
						getRoundedString(gnss.maxCn0DbHz, 2) :
						"", //CN0 means Carrier to Noise Density Ratio
				gnss.avgCn0DbHz > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.avgCn0DbHz,
						2) : "",
				gnss.avgCn0DbHzAll > Double.NEGATIVE_INFINITY ?
						getRoundedString(gnss.avgCn0DbHzAll, 2) :
						"",
				gnss.minAgcLevelDb < Double.POSITIVE_INFINITY ? getRoundedString(gnss.minAgcLevelDb,
						2) : "", //AGC means Automatic Gain Control
				gnss.maxAgcLevelDb > Double.NEGATIVE_INFINITY ?
						getRoundedString(gnss.maxAgcLevelDb, 2) :
						"",
				gnss.avgAgcLevelDb > Double.NEGATIVE_INFINITY ? getRoundedString(gnss.avgAgcLevelDb,
						2) : "",
				gnss.agcLevelDbVariance > Double.NEGATIVE_INFINITY ?
						getRoundedString(gnss.agcLevelDbVariance, 2) :
						"",

				gnss.type
		};
		return line;
	}

	/**
	 * Produces 6 columns, ending with the UTC timestamp.
	 */
	private String[] getSimCardLine(SimCard simCard) {
		String[] line;
		line = new String[]{
				/*0*/Integer.toString(simCard.installationNumber),
				Integer.toString(simCard.simCardId),
				simCard.simCardName,
				simCard.subscriberMCC,
				simCard.subscriberMNC,
				Util.getUTCTimestampStringFromMicros(simCard.timestamp)
		};
		return line;
	}

	/**
	 * Produces 18 columns. Unlike the radio rows, the location values here are written with
	 * Double.toString or Float.toString without rounding, so their decimal places vary.
	 */
	private String[] getRadioWifiLine(RadioWifi sample) {
		String[] line;
		line = new String[]{
				/*0*/Integer.toString(sample.installationNumber),
				sample.sessionNumber > -1 ? Integer.toString(sample.sessionNumber) : "",
				Util.getUTCTimestampStringFromMicros(sample.timeStamp),
				sample.hasLocation ? Double.toString(sample.latitude) : "",
				sample.hasLocation ? Double.toString(sample.longitude) : "",
				sample.hasLocation && sample.locationAccuracy > -1 ?
						Double.toString(sample.locationAccuracy) : "",
				sample.hasLocation ? Util.getUTCTimestampStringFromMicros(sample.locationTime) : "",
				sample.hasLocation && sample.locationSpeed > -1 ?
						Float.toString(sample.locationSpeed) : "",
				sample.hasLocation && sample.altitude > Double.NEGATIVE_INFINITY ?
						Double.toString(sample.altitude) : "",
				sample.hasLocation && sample.altitudeAccuracy > -1 ?
						Double.toString(sample.altitudeAccuracy) : "",
				sample.hasLocation ? Long.toString(sample.tileId) : "",
				sample.signalStrength < Integer.MAX_VALUE ? Integer.toString(sample.signalStrength) : "",
				sample.SSID,
				sample.BSSID,
				sample.linkSpeed < Integer.MAX_VALUE ? Integer.toString(sample.linkSpeed) : "",
				sample.frequency < Integer.MAX_VALUE ? Integer.toString(sample.frequency) : "",
                sample.hasLocation && sample.locationRequestTime > 0 ?
                        Util.getUTCTimestampStringFromMicros(sample.locationRequestTime) : ""
		};
		return line;
	}

	/**
	 * Produces one 5-column row per application, with the system-app flag always written as "true"
	 * or "false".
	 */
	private List<String[]> getApplicationLines(List<Applications> applications) {
		List<String[]> lines = new ArrayList<>();

		for (Applications app : applications) {
			String[] generatedLine = new String[]{
					/*0*/Integer.toString(app.getInstallationNumber()),
					Util.getUTCTimestampStringFromMicros(app.getTimestamp()),
					app.getName(),
					app.getPackage_name(),
					app.isSystemApp() ? "true" : "false",
			};
			lines.add(generatedLine);
		}
		return lines;
	}

	/**
	 * Produces 18 columns. Latitude, longitude, tileId and firstSession are written only when
	 * greater than -1, while duration, byte counts and timeout time are written unconditionally.
	 */
	private String[] getEventLine(Event event) {
        String[] line = new String[18];
        line[0] = Integer.toString(event.installationNumber);
		line[1] = event.name;
		line[2] = Integer.toString(event.id);
		line[3] = event.networkMcc;
		line[4] = Integer.toString(event.techType);
		line[5] = event.latitude > -1 ? Double.toString(event.latitude) : "";
		line[6] = event.longitude > -1 ? Double.toString(event.longitude) : "";
		line[7] = event.tileId > -1 ? Long.toString(event.tileId) : "";
		line[8] = event.firstSession > -1 ? Integer.toString(event.firstSession) : "";
        line[9] = Long.toString(event.duration);
        line[10] = Util.getUTCTimestampStringFromMicros(event.startTime);
        line[11] = Long.toString(event.dlBytes);
        line[12] = Long.toString(event.ulBytes);
		line[13] = Long.toString(event.timeoutTime);
		line[14] = event.timeout ? "true" : "false";
		line[15] = Integer.toString(event.hostApplicationId);
		line[16] = Integer.toString(event.deviceId);
		line[17] = event.orphaned ? "true" : "false";
		return line;
	}

	/**
	 * Produces 9 columns. The timestamp, latitude, longitude and tileId are each empty when -1 or
	 * below, and duration is always written.
	 */
	private String[] getHostActivityLine(HostActivity activity) {
        String[] line = new String[9];
        line[0] = Integer.toString(activity.installationNumber);
        line[1] = Integer.toString(activity.hostActivityId);
        line[2] = Integer.toString(activity.hostApplicationId);
        line[3] = Integer.toString(activity.deviceId);
        line[4] = activity.timeStamp > -1 ? Util.getUTCTimestampStringFromMicros(activity.timeStamp) : "";
        line[5] = Long.toString(activity.duration);
		line[6] = activity.latitude > -1 ? Double.toString(activity.latitude) : "";
		line[7] = activity.longitude > -1 ? Double.toString(activity.longitude) : "";
		line[8] = activity.tileId > -1 ? Long.toString(activity.tileId) : "";
		return line;
	}

	/**
	 * Builds one row per active app in list order, with no filtering.
	 */
	private List<String[]> getActiveAppLines(List<ActiveApp> activeApps) {
		List<String[]> lines = new ArrayList<>();
		for (ActiveApp app : activeApps) {
			String[] generatedLine = getActiveAppLine(app);
			lines.add(generatedLine);
		}
		return lines;
	}

	/**
	 * Builds one row per connection in list order, with no filtering.
	 */
	private List<String[]> getActiveAppConnectionLines(List<ActiveAppConnection> activeAppConnections) {
		List<String[]> lines = new ArrayList<>();
		for (ActiveAppConnection appConnection : activeAppConnections) {
			String[] generatedLine = getActiveAppConnectionLine(appConnection);
			lines.add(generatedLine);
		}
		return lines;
	}

	/**
	 * Produces 12 columns. The uid is written only when positive, null names become "", and the
	 * max flags are written as "true" or left empty.
	 */
	private String[] getActiveAppLine(ActiveApp app) {
		String[] line = new String[]{
                Integer.toString(app.installationNumber),
                Integer.toString(app.sessionNumber),
                app.uid > 0 ? Integer.toString(app.uid) : "",
				app.name != null ? app.name : "",
                app.packageName != null ? app.packageName : "",
				Integer.toString(app.txQueueSum),
                app.txMax ? "true" : "",
                Integer.toString(app.txPercent),
                Integer.toString(app.rxQueueSum),
                app.rxMax ? "true" : "",
                Integer.toString(app.rxPercent),
				Util.getUTCTimestampStringFromMicros(app.startedWallclock)
		};
		return line;
	}

	/**
	 * Produces 16 columns. The retransmit timeout, congestion window and slow-start threshold are
	 * empty when -1 or below, while the queue figures are always written.
	 */
	private String[] getActiveAppConnectionLine(ActiveAppConnection appConnection) {
		String[] line = new String[]{
				Integer.toString(appConnection.installationNumber),
				Integer.toString(appConnection.sessionNumber),
				Integer.toString(appConnection.uid),
				appConnection.type,
				appConnection.address,
				Integer.toString(appConnection.port),
				appConnection.state,
				Integer.toString(appConnection.txQueueMax),
				Integer.toString(appConnection.txQueueSum),
				Integer.toString(appConnection.rxQueueMax),
				Integer.toString(appConnection.rxQueueSum),
				appConnection.retransmitTimeout > -1 ? Integer.toString(appConnection.retransmitTimeout) : "",
				appConnection.congestionWindow > -1 ? Integer.toString(appConnection.congestionWindow) : "",
				appConnection.slowStartThreshold > -1 ? Integer.toString(appConnection.slowStartThreshold) : "",
				Util.getUTCTimestampStringFromMicros(appConnection.startedWallclock),
				Integer.toString(appConnection.connectionNumber)
		};
		return line;
	}

	/**
	 * Clamps the requested precision to the range 2 to 6, so the default branch cannot be reached.
	 * For example, asking for 8 decimals uses six, and asking for 0 uses two. DecimalFormat rounds
	 * half-even by default: 3.14159 with 2 gives "3.14", and 2 gives "2.0".
	 */
	private String getRoundedString(double value, int wantedDecimals) {
		//Check decimals
		if (wantedDecimals < 2)
			wantedDecimals = 2;
		if (wantedDecimals > 6)
			wantedDecimals = 6;
		//Return static decimals
		switch (wantedDecimals) {
			case 2: return twoDecimalFormat.format(value);
			case 3: return threeDecimalFormat.format(value);
			case 4: return fourDecimalFormat.format(value);
			case 5: return fiveDecimalFormat.format(value);
			case 6: return sixDecimalFormat.format(value);
			default: return "";
		}
	}

	/**
	 * Float variant, selected for float arguments. The value is widened to double before
	 * formatting, which makes no visible difference at these precisions (0.1f with two decimals
	 * gives "0.1").
	 */
	private String getRoundedString(float value, int wantedDecimals) {
		//Check decimals
		if (wantedDecimals < 2)
			wantedDecimals = 2;
		if (wantedDecimals > 6)
			wantedDecimals = 6;
		//Return static decimals
		switch (wantedDecimals) {
			case 2: return twoDecimalFormat.format(value);
			case 3: return threeDecimalFormat.format(value);
			case 4: return fourDecimalFormat.format(value);
			case 5: return fiveDecimalFormat.format(value);
			case 6: return sixDecimalFormat.format(value);
			default: return "";
		}
	}

	/**
	 * Holds the type's lock while opening, appending one row and closing, so writers sharing that
	 * lock cannot interleave within the file. Any exception is logged as a warning and the row is
	 * lost. An unknown prefix returns before a file is opened.
	 */
	private void writeLine(String[] line, String prefix) {
		WriteLock lock = getLock(prefix);
		if (lock == null)
			return;
		try {
			lock.lockWrite();
			CSVWriter writer = getCSVWriter(prefix);
			// Passing false makes CSVWriter quote only fields that need it, such as those with
			// commas or quotes, rather than every field.
			writer.writeNext(line, false);
			// Closing flushes the row to disk. The file is not kept open between calls, so every
			// row costs one open and one close.
			writer.close();
		} catch (Exception ex) {
			Log.w(TAG, ex.toString());
		} finally {
			lock.unlockWrite();
		}
	}

	/**
	 * Writes the whole batch under a single lock hold and a single open and close, so rows from
	 * another writer cannot land in the middle of the batch. If an exception occurs, it is logged
	 * and the batch is not retried.
	 */
	private void writeLines(List<String[]> lines, String name) {
		WriteLock lock = getLock(name);
		if (lock == null)
			return;
		try {
			lock.lockWrite();
			CSVWriter writer = getCSVWriter(name);
			//writeAll writes each line delimited with \n
			writer.writeAll(lines, false);
			writer.close();
		} catch (Exception ex) {
			Log.w(TAG, ex.toString());
		} finally {
			lock.unlockWrite();
		}
	}

	/**
	 * Maps a type name to a lock held in IReportManager, which is shared by anything using those
	 * same fields. The names must match the getType strings exactly. Any other name returns null,
	 * and callers then skip the write.
	 */
	static WriteLock getLock(String name) {
		switch (name) {
			case "applications" :
				return IReportManager.applicationLock;
			case "probe_sample" :
				return IReportManager.probeSampleLock;
			case "echo_sample" :
				return IReportManager.echoSampleLock;
			case "app_usage" :
				return IReportManager.appUsageLock;
			case "app_usage_total" :
				return IReportManager.appUsageTotalLock;
			case "data_usage" :
				return IReportManager.dataUsageLock;
			case "device" :
				return IReportManager.deviceLock;
			case "host_application" :
				return IReportManager.hostApplicationLock;
			case "gnss" :
				return IReportManager.gnssLock;
			case "missing_coverage" :
				return IReportManager.missingCoverageLock;
			case "session" :
				return IReportManager.sessionLock;
			case "sim_card" :
				return IReportManager.simCardLock;
			case "active_app" :
				return IReportManager.activeAppLock;
			case "active_app_connection" :
				return IReportManager.activeAppConnectionLock;
			case "radio_wifi" :
				return IReportManager.wifiRadioLock;
			case "radio_gsm" :
				return IReportManager.gsmRadioLock;
			case "radio_wcdma" :
				return IReportManager.wcdmaRadioLock;
			case "radio_lte" :
				return IReportManager.lteRadioLock;
			case "radio_nr" :
				return IReportManager.nrRadioLock;
			case "radio_unknown" :
				return IReportManager.unknownRadioLock;
			case "traffic_sample" :
				return IReportManager.trafficSampleLock;
			case "host_activity" :
				return IReportManager.hostActivityLock;
		}
		return null;
	}

	/**
	 * Append mode keeps earlier rows and creates the file if it does not exist. The parent
	 * directory must already exist, otherwise FileWriter throws IOException.
	 */
	private CSVWriter getCSVWriter(String prefix) throws IOException {
		//Open file
		File newCSVFile = createNewCSVFile(prefix);
		return new CSVWriter(new FileWriter(newCSVFile, true)); //true is just append
	}

	/**
	 * Builds <filesDir>/pelnevel_qoe_monitor/reports/<prefix>/<version>-<prefix>.csv, e.g.
	 * .../reports/session/v8-session.csv. No directory is created here. If it is absent,
	 * FileWriter throws, and the caller logs the exception and drops the rows.
	 */
	private File createNewCSVFile(String prefix) {
		String csvFilename = context.getFilesDir()+"/pelnevel_qoe_monitor/reports/"+prefix+
				"/"+ getVersion(prefix) +
				"-"+prefix+".csv";
		// Logs at debug level once per write call, so every row or batch produces one log line.
		Log.d(TAG, "Writing CSV file "+csvFilename);
		File file = new File(csvFilename);
		return file;
    }

    /**
     * Each version tag gives a distinct file name, so raising a tag makes later rows go to a new
     * file instead of being appended to rows of the old layout. For example, "session" gives "v8",
     * and any type not listed, such as "gnss", gives "v1".
     */
    private String getVersion(String prefix) {
    	switch (prefix) {
			case "radio_gsm" :
			case "active_app" :
				return "v3";
			case "radio_lte" :
			case "active_app_connection" :
				return "v4";
			case "radio_wcdma" :
			case "radio_wifi" :
				return "v2";
			case "session" :
				return "v8";
			default: return "v1";
		}
	}
}
