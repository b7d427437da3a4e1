/*
 * Runs a speed measurement against a control server given by address and port, and reports to a
 * SpeedTestListener from worker threads. registerClient posts client settings on its own thread
 * and hands back a UUID. startTest then requires that UUID as its test token, builds an RMBTClient
 * and runs the test on another thread. While the test runs, a polling thread reads the client's
 * status and intermediate result every 500 ms and turns them into per-phase and overall progress.
 * The testRunning flag is shared by the test, polling and abort paths, and clearing it ends
 * polling.
 */
package com.pelnevel.speedtest;

import android.location.Location;
import android.util.Log;

import at.rtr.rmbt.client.Ping;
import at.rtr.rmbt.client.RMBTClient;
import at.rtr.rmbt.client.RMBTClientCallback;
import at.rtr.rmbt.client.TotalTestResult;
import at.rtr.rmbt.client.helper.IntermediateResult;
import at.rtr.rmbt.client.helper.JSONParser;
import at.rtr.rmbt.client.helper.TestStatus;
import at.rtr.rmbt.client.v2.task.result.QoSResultCollector;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTest implements RMBTClientCallback {
	/**
	 * Receives every callback. All calls into it arrive on background threads, never on the
	 * caller's thread.
	 */
	SpeedTestListener speedTestListener;
	/**
	 * Assigned by startTest. abortTest only uses it when testRunning is true, and that flag is
	 * only set after this field has been assigned.
	 */
	private RMBTClient rmbtClient;
	/**
	 * active test thread
	 */
	private boolean testRunning;

	private final String serverAddress;
	private final int serverPort;

	/**
	 * Reused across polls. Each call to getIntermediateResult receives the previous object, and
	 * the returned object replaces it. pollTestProgress creates it lazily.
	 */
	private IntermediateResult intermediateResult;

	private static final String TAG = "SpeedTest";

	public SpeedTest(SpeedTestListener speedTestListener, String serverAddress, int serverPort) {
		this.speedTestListener = speedTestListener;
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
	}
	public void registerClient(String language) {
		// Runs on a new thread, so registerClient returns at once. Each exit path calls
		// onClientRegistered exactly once, and a failure path passes null.
		Thread speedTestThread = new Thread(() -> {
			JSONObject json = new JSONObject();

			// speed measurement parameters
			try {

				json.put("version_name", "RMBTv([0-9.]+)");

				// client language
				json.put("language", language);

				// service type used by client
				json.put("type", "MOBILE");
				// client's name
				json.put("name", "RMBT");

				// accepted terms and conditions
				json.put("terms_and_conditions_accepted", true);
				json.put("terms_and_conditions_accepted_version", 1);
			} catch (JSONException e) {
				Log.w("JSON", e.toString());
				speedTestListener.onClientRegistered(null);
				return;
			}
			URL url;
			try {
				url = new URL("https://"
						+ serverAddress
						+ ":" + serverPort
						+ "/RMBTControlServer/settings");
			} catch (MalformedURLException e) {
				Log.w("URL", e.toString());
				speedTestListener.onClientRegistered(null);
				return;
			}

			JSONObject response;
			// Stays null unless some settings entry supplies a uuid. An empty settings array
			// therefore reports null.
			String uuid = null;
			try {
				response = JSONParser.sendJSONToUrl(url, json);
				Log.d("RESPONSE", response.toString());
				Log.d(TAG, "resp " + response);

				JSONArray settingsArray = response.getJSONArray("settings");

				// the last settings entry's uuid is used
				for (int s = 0; s < settingsArray.length(); s++){
					JSONObject spd_object = settingsArray.getJSONObject(s);
					uuid = spd_object.getString("uuid");
				}
			} catch (org.json.JSONException ignore) {
				Log.w(TAG, ignore.toString());
			}catch(NullPointerException ignore){
				Log.w(TAG, ignore.toString());
			}
			speedTestListener.onClientRegistered(uuid);

		});
		speedTestThread.start();
	}

	/**
	 * updateInterval is the sleep between polls, in milliseconds.
	 */
	private void pollTestProgress(int updateInterval) {
		if (intermediateResult == null) {
			intermediateResult = new IntermediateResult();
		}
		// These locals persist across loop passes. They remember the last progress of each phase
		// so that phase transitions can be detected.
		Thread pollTestProgressThread = new Thread(() -> {
			double initProgress = 0;
			double pingProgress = 0;
			double downloadProgress = 0;
			long downloadSpeed = 0;
			double uploadProgress = 0;
			long uploadSpeed = 0;
			String serverName = null;
			double progress = 0;

			Log.d(TAG, "Test running: " + testRunning);
			// testRunning is read on every pass. The loop ends on the first check after the test
			// thread or abortTest clears it.
			while (testRunning) {
				TestStatus status = rmbtClient.getStatus();
				intermediateResult = rmbtClient.getIntermediateResult(intermediateResult);
				Log.d(TAG,status.toString());
				// The server name is reported once, on the first poll that returns a non-empty
				// name.
				if(serverName == null){
					String resolvedName = rmbtClient.getServerName();
					if(resolvedName != null && !resolvedName.isEmpty()){
						speedTestListener.onServerNameResolved(resolvedName);
						serverName = resolvedName;
					}
				}
				Log.d(TAG,"Server name: "+ rmbtClient.getServerName());
				// Overall progress gives each of the four phases INIT, PING, DOWN and UP one
				// quarter. For example, DOWN at phase progress 0.5 gives (2+0.5)/4 = 0.625.
				switch (status) {
					case INIT:
						initProgress = intermediateResult.progress;
						progress = initProgress/4;
						Log.d(TAG,"Init: " + initProgress);
						speedTestListener.onInitStatusUpdated(initProgress, progress);
						break;
					case PING:
						// If the first PING poll finds init below 1, init is reported complete
						// first, using the previous overall progress. This lets listeners see
						// every phase finish even when a poll missed its final step. DOWN and UP
						// do the same for the phase before them.
						if(initProgress <1){
							speedTestListener.onInitStatusUpdated(1, progress);
							initProgress =1;
						}
						pingProgress = intermediateResult.progress;
						progress = (1+pingProgress)/4;
						Log.d(TAG,"Ping: " + intermediateResult.pingNano);
						speedTestListener.onPingTestStatusUpdated(pingProgress, progress);
						break;
					case DOWN:
						if(pingProgress <1){
							speedTestListener.onPingTestStatusUpdated(1, progress);
							pingProgress =1;
						}
						downloadProgress = intermediateResult.progress;
						downloadSpeed = intermediateResult.downBitPerSec;
						progress =  (2+downloadProgress)/4;
						// The division by 1024*1024 affects only the log line. The listener
						// receives raw bits per second.
						Log.d(TAG,"DOWN: " + downloadSpeed/(1024*1024.0) + " Mbps");


						speedTestListener.onDownloadTestStatusUpdated(downloadSpeed, downloadProgress, progress);
						break;
					// These statuses leave the progress values unchanged, but progress is still
					// logged on each pass.
					case INIT_UP:
						break;
					case WAIT:
						break;
					case UP:
						if(downloadProgress <1){
							speedTestListener.onDownloadTestStatusUpdated(downloadSpeed, 1, progress);
							downloadProgress =1;
						}
						uploadProgress = intermediateResult.progress;
						uploadSpeed = intermediateResult.upBitPerSec;
						progress = (3+uploadProgress)/4;
						Log.d(TAG,"UP: " + uploadSpeed/(1024*1024.0) + " Mbps");
						speedTestListener.onUploadTestStatusUpdated(intermediateResult.upBitPerSec, uploadProgress, progress);
						break;
					case QOS_TEST_RUNNING:
					case ERROR:
					case SPEEDTEST_END:
					case END:
						break;
				}
				Log.d(TAG,"Progress: " + progress);
				// An interrupt only cuts the sleep short. Polling continues while testRunning is
				// true.
				try {
					Thread.sleep(updateInterval);
				} catch (InterruptedException e) {
					// ignore sleep interruption
				}
			}
			Log.d(TAG,"Progress: 1.0");
		});
		pollTestProgressThread.start();

	}

	/**
	 * Retrieves geographic data of the location.
	 *
	 * @param location location to get geographic data of
	 * @return list of characteristics of the location
	 */
	private ArrayList<String> getGeoInfo(Location location) {
		// The list has a fixed order: time, latitude, longitude, accuracy, altitude, bearing,
		// speed, provider. Optional values that the fix lacks become empty strings, so the
		// positions never shift.
		final ArrayList<String> geoInfo = new ArrayList<>();
		geoInfo.add(Long.toString(location.getTime()));
		geoInfo.add(Double.toString(location.getLatitude()));
		geoInfo.add(Double.toString(location.getLongitude()));
		geoInfo.add((location.hasAccuracy()) ? Float.toString(location.getAccuracy()) : "");
		geoInfo.add((location.hasAltitude()) ? Double.toString(location.getAltitude()) : "");
		geoInfo.add((location.hasBearing()) ? Float.toString(location.getBearing()) : "");
		geoInfo.add((location.hasSpeed()) ? Float.toString(location.getSpeed()) : "");
		geoInfo.add(location.getProvider());
		return geoInfo;
	}

	public void startTest(String testToken, Location location) throws SpeedTestClientException {
		String serverName =serverAddress;
		int port = serverPort;

		Log.d(TAG, "Starting test, server address: " + serverAddress);
		// geoInfo stays null when location is null, and the client receives that null.
		ArrayList<String> geoInfo = null;
		if(location !=null){
			geoInfo = getGeoInfo(location);
		}
		if (geoInfo != null) {
			for (String info : geoInfo){
				Log.d("geoInfo", info);
			}
		}else {
			Log.d("geoInfo", "null");
		}
		// The token is checked before any client is created. Null, empty and non-UUID tokens
		// throw, while a UUID wrapped in curly braces passes.
		if(testToken== null|| testToken.isEmpty() || !isValidUUID(testToken)) {
			throw new SpeedTestClientException("Invalid UUID provided: " + testToken);
		}
		rmbtClient = RMBTClient.getInstance(
				serverName ,
				null,
				port,
				true,
				geoInfo,
				testToken,
				// client type
				"MOBILE",
				// client's name
				"RMBT",
				// client's version
				"0.3",
				null,
				null,
				null,
				null
		);

		// Raising an exception here means no thread starts and the listener receives nothing.
		if (rmbtClient == null) {
			throw new SpeedTestClientException("Couldn't create speed test client");
		}

		// testRunning must be set before pollTestProgress runs, because the poll loop exits
		// immediately while the flag is false.
		Thread speedTestThread = new Thread(() -> {
			Log.d(TAG, "RMBT client is not null" + (rmbtClient != null));
			// set callback for results
			rmbtClient.commonCallback = this;
			testRunning = true;
			pollTestProgress(500);
			TotalTestResult result = null;
			try {
				Log.d(TAG,"Test running: " + testRunning);
				// Blocks this thread until the test finishes. If it is interrupted, result stays
				// null.
				result = rmbtClient.runTest();
			} catch (InterruptedException e) {
				Log.d("TAG", "Speed test interrupted");
			}
			// Clearing the flag stops the polling loop. The completion callback follows, reporting
			// either the result or a failure when result is null.
			testRunning = false;
			Log.d(TAG,"Test running: " + testRunning);
			// commonCallback was set to this instance, so this call reaches this class's
			// onTestCompleted.
			rmbtClient.commonCallback.onTestCompleted(result, false);
		});
		speedTestThread.start();

	}

	/**
	 * Does nothing unless a test is running. Otherwise it passes false to the client's abortTest
	 * and clears testRunning, which also ends the polling loop.
	 */
	public void abortTest() {
		if (testRunning) {
			boolean intermediateResult = false;
			rmbtClient.abortTest(intermediateResult);
			testRunning = false;
		}

	}

	@Override
	public void onClientReady(String serverName, String testUuid, String openTestUuid, long sn, int testDuration) {
		Log.d(TAG, "Client ready");
	}

	@Override
	public void onSpeedDataChanged(int threadIndex, long phaseBytes, long phaseDuration, boolean upload) {
		Log.d(TAG, "Speed Data Changed: " + upload);
	}

	@Override
	public void onPingDataChanged(long nanos, long nanosServer, long pingIndex) {
		Log.d(TAG, "Ping data changed: " + nanos + " " + nanosServer);
		speedTestListener.onPingUpdated(nanos, nanosServer);
	}

	@Override
	public void onTestCompleted(TotalTestResult result, boolean fullTest) {
		Log.d(TAG, "Test completed");
		// On success the listener gets the averaged client and server pings, both speeds, the byte
		// totals and a null error. A null result sends -1 for every number together with "Test
		// failed".
		if (result != null) {
			List<Double> pings = getAveragePings(result);
			speedTestListener.onTestCompleted(pings.get(0), pings.get(1),
					result.getDownloadSpeedBitPerSec(), result.getUploadSpeedBitPerSec(),
					result.totalDownBytes, result.totalUpBytes, null);
		} else {
			speedTestListener.onTestCompleted(-1, -1, -1, -1, -1,-1,"Test failed");

		}

	}

	@Override
	public void onTestStatusUpdate(TestStatus testStatus) {
		Log.d(TAG, "TestStatus updated");
	}

	@Override
	public void onQoSTestCompleted(QoSResultCollector qoSResultCollector) {
	}

	/**
	 * Averages the client and server ping values over result.pings as doubles. For example, client
	 * pings of 10 and 20 give 15.0. An empty list leaves counter at 0, so both averages come out
	 * NaN from 0/0.0.
	 */
	private List<Double> getAveragePings(TotalTestResult result){
		long pingTotalClient = 0;
		long pingTotalServer = 0;
		int counter = 0;
		for (Ping ping : result.pings){

			pingTotalClient = pingTotalClient + ping.client;
			pingTotalServer = pingTotalServer + ping.server;
			counter++;
		}
		List<Double> pings = new ArrayList<>();
		// Index 0 holds the client average and index 1 the server average. onTestCompleted reads
		// them in that order.
		pings.add(pingTotalClient/(counter*1.0)); //client ping
		pings.add(pingTotalServer/(counter*1.0)); //server ping
		return pings;
	}

	// accepts a UUID, optionally wrapped in curly braces
	private boolean isValidUUID(String uuid) {
		if(uuid == null) return false;

		// Requires hex digit groups of 8-4-4-4-12, in either letter case, optionally between curly
		// braces.
		Pattern p = Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");
		java.util.regex.Matcher m = p.matcher(uuid);
		return m.matches();
	}

}
