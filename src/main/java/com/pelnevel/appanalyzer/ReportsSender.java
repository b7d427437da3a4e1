/*
 * Uploads locally stored measurement reports and error reports to a remote HTTPS API on a
 * dedicated handler thread. The constructor reads settings and starts that thread. start() then
 * schedules a repeating task. When enough time has passed for the current network type, the task
 * sends error reports, zips the per-type report files into a numbered batch and uploads pending
 * batches in batch-number order, then reschedules itself with a delay that grows after passes
 * where nothing was sent. sendReportsNow() and sendStatus() post one-off work onto the same
 * thread, so uploads run one after another, and nearly all state is static and shared by every
 * instance.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class ReportsSender
{
    private static final String TAG = "ReportsSender";
    /**
     * Upper bound on consecutive batch upload failures within one sendBatches pass; reaching it
     * ends the pass early and leaves the remaining batches on disk for a later pass.
     */
    private static final int MAX_CONSEQUENT_BATCH_SENDING_FAILURES = 5;
    private static String endpoint;
    /**
     * API key read from settings at construction; the send methods read their own copy from
     * InternalSettings on each call.
     */
    private static String apiKey = "";
    /**
     * App files directory, the root of the reports, error_reports and batches folders; it stays
     * null in local mode.
     */
    private static String filesDir;
    /**
     * Handler on the sender thread; every upload, scheduled or one-off, is posted here, so they
     * run one after another. It is null until a non-local construction.
     */
    private static Handler sendHandler;
    private static long lastResultSendingTime;
    /**
     * Set while error reports, batch creation and batch upload run, so an overlapping trigger
     * skips them instead of running them twice.
     */
    private static boolean sending;
    /**
     * Consecutive batch upload failures in the current pass; reset at the start of each pass and
     * by every successful upload.
     */
    private static int batchSendingFailures;
    /**
     * Passes in a row without any successful batch upload, used as a multiplier for the next
     * scheduling delay.
     */
    private static long failedSendAttempts;
    /**
     * Base delay in ms between scheduled passes, replaced by the rapid sending interval when that
     * mode is enabled.
     */
    private static int checkingInterval = 60000;
    /**
     * Loaded from stored settings and also set by a server response containing "blacklisted";
     * while it is set nothing is uploaded, and pending files are deleted as if they had been sent.
     */
    static boolean blacklisted;
    /**
     * Checked at the start of the loop and of each step; stop() sets it and start() clears it.
     */
    private static boolean stopped;
    private TicketLogic ticketLogic;
    /**
     * Wall clock time of the last successful batch upload, seeded from the persisted value;
     * shouldSend measures elapsed time against it.
     */
    private static long reportsLastSent;

    /**
     * In local mode nothing is initialized, so the handler stays null and start() and
     * sendReportsNow() return early. Otherwise it loads the settings and persisted times, then
     * starts the HandlerThread whose looper backs sendHandler; the given exception handler
     * receives anything thrown on that thread.
     */
    ReportsSender(Context context, InternalSettings is, Thread.UncaughtExceptionHandler exceptionHandler)
    {
        if(InternalSettings.localMode)
        {
            Log.d(TAG, "Not using API, will not send reports");
        }
        else
        {
            filesDir = context.getFilesDir().toString();
            endpoint = is.getApiURL();
            endpoint = endpoint + "/2.6.14/";
            blacklisted = InternalSettings.isBlacklisted();
            apiKey = InternalSettings.getApiKey();
            lastResultSendingTime = Util.getResultsSendingTime();
            reportsLastSent = Util.getResultsSendingTime();
            failedSendAttempts = 0;
            ticketLogic = TicketLogic.getInstance(context, null);
            HandlerThread sendHandlerThread =  new HandlerThread("SenderHandlerThread");
            sendHandlerThread.setUncaughtExceptionHandler(exceptionHandler);
            sendHandlerThread.start();
            sendHandler = new Handler(sendHandlerThread.getLooper());
            if(is.isRapidSendingEnabled())
            {
                checkingInterval = is.getRapidSendingInterval();
            }
            else
            {
                checkingInterval = 60000;
            }

            Log.d(TAG, "Created. Sending frequency cell: " + InternalSettings.reportSendingFrequencyCell + ", wifi: " + InternalSettings.reportSendingFrequencyWifi);
        }
    }

    /**
     * True when the time since the last successful upload exceeds the WiFi frequency while on
     * WiFi, or exceeds the cell frequency on any network. For example, with 3600000 ms for WiFi
     * and 14400000 ms for cell, 7200000 ms elapsed sends on WiFi but not on cell, and 18000000 ms
     * sends on either.
     */
    private boolean shouldSend()
    {
        long currentTime = Time.getWallClockTimeInMillis();
        Log.d(TAG, "Should send - Reports last sent " + (currentTime - reportsLastSent)  + "ms ago - WiFi sending frequency " + InternalSettings.reportSendingFrequencyWifi + " - cell sending frequncy " + InternalSettings.reportSendingFrequencyCell);

        return ((InterfaceStats.mode == InterfaceStats.Mode.WIFI && (currentTime - reportsLastSent > InternalSettings.reportSendingFrequencyWifi))
                || (currentTime - reportsLastSent > InternalSettings.reportSendingFrequencyCell));

    }

    /**
     * Self-rescheduling loop body: once stopped it returns without reposting; otherwise it runs a
     * pass if one is due and posts itself again.
     */
    private Runnable sendReports = new Runnable()
    {
        @Override
        public void run()
        {
            if(stopped)
            {
                return;
            }
            if(shouldSend())
            {
                if(!sending)
                {
                    sending = true;
                    // Error reports go first, then pending report files are zipped, so the new
                    // batch is included in the upload that follows.
                    sendErrorReports();
                    createBatch();
                    sendBatches();
                    sending = false;
                }
            }

            // Back off after failed attempts
            long nextMeasurementAttemptIn = Math.min(checkingInterval * (failedSendAttempts + 1) , (60 * 30000)); //Max 30 minutes
            // The delay is checkingInterval times one more than the failed passes, capped at
            // 1800000 ms. With 60000 ms and 2 failed passes it is 180000 ms, and from 29 failed
            // passes on it stays at the cap.
            Log.d(TAG, "Next send attempt after " + nextMeasurementAttemptIn + "ms");
            sendHandler.postDelayed(sendReports, nextMeasurementAttemptIn);
        }
    };

    /**
     * Clears the stop flag and posts the loop to run at once; in local mode, where no handler
     * exists, it does nothing.
     */
    void start()
    {
        if(InternalSettings.localMode)
        {
            return;
        }
        stopped = false;
        sendHandler.postDelayed(sendReports, 0);
    }

    /**
     * Posts a single pass to the sender thread, bypassing the shouldSend timing check and never
     * rescheduling; each step still checks the stop flag itself.
     */
    static void sendReportsNow()
    {
        if(InternalSettings.localMode)
        {
            return;
        }
        Log.d(TAG, "Sending now");
        if(sendHandler == null)
        {
            Log.w(TAG, "Could not send results, sender not initialized");
            return;
        }

        Runnable sendThread = new Runnable()
        {
            @Override
            public void run()
            {
                if(!sending)
                {
                    sending = true;
                    sendErrorReports();
                    createBatch();
                    sendBatches();
                    sending = false;
                }
            }
        };
        sendHandler.post(sendThread);
    }

    /**
     * Moves every file under each report type folder into one new zip named
     * "<batchID>_<timestamp>.zip" in the batches folder, deleting each source after it is copied.
     * A failure on one file is logged and that file stays for a later batch; any other exception
     * is logged and ends the batch.
     */
    private static void createBatch()
    {
        if (stopped)
        {
            return;
        }

        Log.d(TAG, "Starting a batch creation");
        try
        {
            long timestamp = Time.getWallClockTimeInMillis();
            long batchID = Util.getBatchNumber();
            String zipFileName = filesDir + "/pelnevel_qoe_monitor/batches/" + batchID + "_" + timestamp + ".zip";
            File zipFile = new File(zipFileName);
            // createNewFile returns false when the name already exists, so an existing batch is
            // never overwritten.
            boolean createdNewFile = zipFile.createNewFile();
            if(!createdNewFile)
            {
                Log.w(TAG, "Failed to create batch file: " + zipFileName);
                return;
            }
            Log.d(TAG, "Creating a new batch: " + zipFileName);
            FileOutputStream dest = new FileOutputStream(zipFileName);
            BufferedOutputStream buff = new BufferedOutputStream(dest);
            ZipOutputStream out = new ZipOutputStream(buff);
            int i = 0;
            for(String reportName : IReportManager.reports)
            {
                Log.d(TAG,"Reports " +  reportName);
                // Each report type's write lock is held per file while that file is copied and
                // deleted, so a writer cannot change it mid-copy; types without a lock or without
                // a readable folder are skipped.
                WriteLock lock = ReportManagerCSV.getLock(reportName);
                File path = new File(filesDir + "/pelnevel_qoe_monitor/reports/" + reportName + "/");
                File[] reportFiles = path.listFiles();
                if(reportFiles != null && lock != null)
                {
                    for (File reportFile : reportFiles)
                    {
                        lock.lockWrite();
                        try
                        {
                            byte data[] = new byte[1024];
                            Log.d(TAG, "Adding: " + reportFile.getCanonicalPath());
                            FileInputStream fi = new FileInputStream(reportFile);
                            BufferedInputStream origin = new BufferedInputStream(fi, 1024);
                            // zip entry is named after the file without its extension
                            String reportFileName = reportFile.getName();
                            String[] fileNameParts = reportFileName.split("\\.");
                            // For "signal.csv" the entry is "signal". A second file with the same
                            // leading name makes putNextEntry throw a ZipException, which the
                            // catch logs, leaving that file undeleted.
                            String wantedName = fileNameParts[0];
                            out.putNextEntry(new ZipEntry(wantedName));
                            int count;
                            while ((count = origin.read(data, 0, 1024)) != -1)
                            {
                                out.write(data, 0, count);
                            }
                            origin.close();
                            // The source is deleted only after its bytes are fully written into
                            // the zip; i counts the files added.
                            boolean deleted = reportFile.delete();
                            i++;
                            Log.d(TAG, "Deleted: "+ reportFile.getCanonicalPath() + " " + deleted);
                        }
                        catch(Exception e1)
                        {
                            Log.w(TAG, e1.toString());
                        }
                        finally
                        {
                            lock.unlockWrite();
                        }
                    }
                }
            }
            // Closing the zip stream writes its central directory, so this must happen before the
            // batch is read for upload.
            out.close();
            dest.close();
            Log.d(TAG, "Finished batch " + zipFileName + "creation, files added to batch: " + i);
            // A zip with no entries is removed rather than left for upload.
            if(i == 0)
            {
                boolean deleted = zipFile.delete();
                Log.d(TAG, "No files added to batch file, deleting " + zipFileName + " (" + deleted + ")");
            }
        }
        catch(Exception e)
        {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Files ending in .txt are deleted without being sent; other files are uploaded as "error"
     * reports when saveExceptions is set, and deleted otherwise. A failure on one file is logged
     * and the loop moves on.
     */
    private static void sendErrorReports()
    {
        if(stopped)
        {
            return;
        }
        Log.d(TAG, "Sending error reports");
        File path = new File(filesDir + "/pelnevel_qoe_monitor/error_reports/");
        File[] reportFiles = path.listFiles();
        if(reportFiles == null)
        {
            return;
        }
        for(File reportFile : reportFiles)
        {
            if(reportFile.getName().endsWith(".txt"))
            {
                reportFile.delete();
                continue;
            }
            try
            {
                if(InternalSettings.saveExceptions)
                {
                    readSendAndDeleteTextFile(reportFile, "error");
                }
                else
                {
                    reportFile.delete();
                }
            }
            catch(Exception e)
            {
                Log.w(TAG, e.toString());
            }
        }
    }

    /**
     * Uploads pending batches in ascending batch number order, at most 20 files per pass, stopping
     * after 5 consecutive failures. A pass with any success persists its send time and resets the
     * backoff; a pass with no success, including one over an empty folder, increments it.
     */
    private static void sendBatches()
    {
        if(stopped)
        {
            return;
        }
        boolean allSent = true;
        boolean anySent = false;
        long sentTime = -1;
        batchSendingFailures = 0;
        File path = new File(filesDir + "/pelnevel_qoe_monitor/batches/");
        File[] batchFiles = path.listFiles();
        if(batchFiles == null)
        {
            return;
        }

        // Orders by the number before the first "_", so "3_..." comes before "10_..." numerically;
        // names whose prefix does not parse get Integer.MAX_VALUE and sort last.
        Arrays.sort(batchFiles, (o1, o2) ->
        {
            int firstIndex = Integer.MAX_VALUE; //Last
            int secondIndex = Integer.MAX_VALUE;
            try
            {
                Log.d(TAG, o1.getName());
                String[] filenameParts = o1.getName().split("_");
                firstIndex = Integer.parseInt(filenameParts[0]);
            }
            catch(Exception e)
            {
            }
            try
            {
                Log.d(TAG, o2.getName());
                String[] filenameParts = o2.getName().split("_");
                secondIndex = Integer.parseInt(filenameParts[0]);
            }
            catch(Exception e)
            {
            }
            return Integer.compare( firstIndex, secondIndex);
        });
        // Starts at the pass start and is overwritten at each failed upload, so it ends as the
        // time of the last failure in the pass.
        long dateWhenFailingSendStarted = Time.getWallClockTimeInMillis();
        int i = 0;
        for(File batchFile : batchFiles)
        {
            // i counts every file visited, including empty ones deleted below, so the 21st file
            // ends the pass.
            i++;
            //Don't spend too long with this
            if(i > 20 )
            {
                break;
            }
            if(batchSendingFailures >= MAX_CONSEQUENT_BATCH_SENDING_FAILURES)
            {
                break;
            }
            Log.d(TAG, batchFile.getName());
            try
            {
                long batchLength = batchFile.length();
                // An empty file is deleted without sending and counts as neither a success nor a
                // failure, and it also skips the pause below.
                if(batchLength == 0)
                {
                    Log.w(TAG, "Batch file " + batchFile.getName() + " is empty, deleting.");
                    boolean deleted = batchFile.delete();
                    continue;
                }
                boolean sent = readSendAndDeleteBatchFile(batchFile);
                long now = Time.getWallClockTimeInMillis();
                if(sent)
                {
                    sentTime = now;
                }
                else
                {
                    dateWhenFailingSendStarted = now;
                    allSent = false;
                }
                anySent = anySent || sent;
            }
            catch(Exception e)
            {
                Log.w(TAG, e.toString());
            }
            try
            {
                // Fixed 5 second pause after each attempted file, whether or not its upload
                // succeeded.
                Thread.sleep(5000);
            }
            catch(InterruptedException ignored)
            {
            }
        }
        if(anySent)
        {
            Util.setResultsSendingTime(sentTime);
            reportsLastSent = sentTime;
            failedSendAttempts = 0;
        }
        else
        {
            failedSendAttempts++;
        }

        // Any failed upload in the pass records the failure time, even when other batches
        // succeeded.
        if(!allSent)
        {
            Util.setResultsSendingFailedTime(dateWhenFailingSendStarted);
        }
    }

    /**
     * Only sets the flag: a step already running continues to its end, and the loop returns at its
     * next run without reposting.
     */
    void stop()
    {
        stopped = true;
    }

    /**
     * Reads the whole file as UTF-8 and posts it under reportType, using the file name up to the
     * first "-" as the version path segment. It returns true and deletes the file when the upload
     * succeeds or the client is blacklisted; unreadable or empty files, failed uploads and
     * IOExceptions return false and keep the file.
     */
    private static boolean readSendAndDeleteTextFile(File file, String reportType)
    {
        String text;
        try
        {
            text = readFileToString(file);
        }
        catch(Exception e)
        {
            Log.w(TAG, "Failed to read " + file.getPath());
            return false;
        }

        if(text.length() <= 0)
        {
            return false;
        }
        try
        {
            String[] fileNameParts = file.getName().split("-");
            String date = fileNameParts[0];
            // Being blacklisted counts as sent, so the file is deleted without an upload.
            boolean sent = blacklisted;
            if(!blacklisted)
            {
                sent = send(text, reportType, date);
            }
            if(sent)
            {
                boolean deleted = file.delete();
                if(!deleted)
                {
                    Log.w(TAG, "Failed to delete sent file: " + file.getName());
                }
                return true;
            }
        }
        catch(IOException e)
        {
            Log.w(TAG, e.toString());
        }
        return false;
    }

    /**
     * Uploads the bytes when the file name is valid and the client is not blacklisted, and updates
     * batchSendingFailures only for an actual attempt. The file is deleted when its name is
     * invalid, the upload succeeded, it is older than a week, or the client is blacklisted. It
     * returns true only for a successful upload.
     */
    private static boolean readSendAndDeleteBatchFile(File file)
    {
        byte[] data;
        String batchNumber = "";
        long timestamp = 0;
        boolean validName = false;
        try
        {
            data = readFileToByteArray(file);
        }
        catch(Exception e)
        {
            Log.w(TAG, "failed to read batch file " +file.getName()+ " to byte array:\n" + e.toString());
            return false;
        }
        if(data.length <= 0)
        {
            return false;
        }
        try
        {
            String[] fileNameParts = file.getName().split("\\.");
            String batchIDAndTimestamp = fileNameParts[0];
            String[] batchIDAndTimestampParts = batchIDAndTimestamp.split("_");
            batchNumber = batchIDAndTimestampParts[0];
            // For "12_5000.zip" this yields batch "12" and timestamp 5000. A missing "_" part or a
            // non-numeric timestamp throws into the catch, which marks the name invalid.
            timestamp =  Long.parseLong(batchIDAndTimestampParts[1]);
            validName = true;
        }
        catch(Exception e)
        {
            Log.w(TAG, e.toString());
            timestamp = 0;
            validName = false;
        }
        try
        {
            Log.d(TAG, "Trying to send BatchID: " + batchNumber + ", creation time: " + timestamp);
            boolean hasExpired = false;
            boolean sent = false;
            // An invalid name leaves timestamp at 0, so such a batch also counts as expired.
            long now = Time.getWallClockTimeInMillis();
            // Batches older than a week expire
            if(now - timestamp > 604800000L)
            {
                hasExpired = true;
            }
            if(validName && !blacklisted)
            {
                try
                {
                    sent = send(data, batchNumber);
                }
                catch(Exception e)
                {
                    Log.w(TAG, "Failed to send batch:\n" + e.toString());
                }
                if(!sent)
                {
                    batchSendingFailures++;
                }
                else
                {
                    batchSendingFailures = 0;
                }
            }
            // An expired batch is deleted even after a failed upload, so it is not retried; a
            // failed batch that has not expired stays for the next pass.
            if(!validName || sent || hasExpired || blacklisted)
            {
                Log.d(TAG, "Deleting batch " + batchNumber + ": valid name:" + validName + ", sent:" + sent + ", expired:" + hasExpired);
                boolean deleted = file.delete();
                if(!deleted)
                {
                    Log.w(TAG, "Failed to delete batch: " + file.getName());
                }
                return sent;
            }
        }
        catch(Exception e)
        {
            Log.w(TAG, "Failed to send file "+file.getName()+":\n" + e.toString());
        }
        // Reached when the file is kept, or on an unexpected exception.
        return false;
    }

    /**
     * Decodes the complete file contents as UTF-8.
     */
    private static String readFileToString(File file)
        throws IOException
    {
        byte[] bytes = readFileToByteArray(file);
        return new String(bytes, "UTF-8");
    }

    /**
     * Reads the file in 1 KB chunks and returns all its bytes; an empty file gives an empty array.
     */
    private static byte[] readFileToByteArray(File file)
        throws IOException
    {
        InputStream fileInputStream = new FileInputStream(file);
        byte[] buffer = new byte[1024]; //1KB
        int numRead;
        ByteArrayOutputStream bytesArrayOutputStream = new ByteArrayOutputStream();
        while((numRead = fileInputStream.read(buffer)) != -1)
        {
            bytesArrayOutputStream.write(buffer,0,numRead);
        }
        byte[] returnBuffer = bytesArrayOutputStream.toByteArray();
        bytesArrayOutputStream.close();
        return returnBuffer;
    }

    /**
     * Posts a one-off upload of the status as CSV, under service "status" and version "v1", to the
     * sender thread. The result is ignored, IOExceptions are only logged, and it runs regardless
     * of the stop flag.
     */
    static void sendStatus(final Status status)
    {
        Runnable statusThread = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String csv = status.toCsv();
                    Log.d(TAG, "Sending status: [" + csv + "]");
                    send(csv, "status", "v1");
                }
                catch(IOException e)
                {
                    Log.w(TAG, e.toString());
                }
            }
        };
        sendHandler.post(statusThread);
    }

    // Hides the API key contained in the URL path
    private static String redactApiKey(URL url, String apiKey)
    {
        String urlString = url.toString();
        // A null or empty key returns the URL unchanged, because replacing an empty target would
        // insert the mask between every character.
        if(apiKey == null || apiKey.isEmpty())
        {
            return urlString;
        }
        return urlString.replace(apiKey, "***");
    }

    /**
     * Builds the URL from the static API URL, the key and the installation number. The service
     * "error" goes to exception.json as JSON, and any other service goes to
     * "<service>/<version>/measurement.csv" as CSV. The body is gzip-compressed and marked with
     * Content-Encoding. A response body containing "blacklisted" sets the flag in both settings
     * and memory. It returns true for HTTP 201 or when blacklisted; other 2xx codes return false,
     * and error codes make getInputStream throw an IOException to the caller.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static boolean send(String dataString, String service, String version)
        throws IOException
    {
        Log.d(TAG, "Sending " + service + " " + version + " report");
        boolean success;
        HttpsURLConnection connection;
        URL url;
        String contentType;
        String apiKey = InternalSettings.getApiKey();
        String apiUrlStatic = InternalSettings.getApiURLStatic();
        if(service.equals("error"))
        {
            url = new URL(apiUrlStatic + "/" + apiKey + "/" + Util.getInstallationNumber() + "/exception.json");
            contentType = "application/json";
        }
        else
        {
            url = new URL(apiUrlStatic + "/" + apiKey + "/" + Util.getInstallationNumber() + "/" + service + "/" + version + "/measurement.csv");
            contentType = "text/csv";
        }
        Log.w(TAG, "sending batch to: " + redactApiKey(url, apiKey));
        // The connection is passed through Firebase Performance's instrument call so that the
        // request is measured.
        connection = (HttpsURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // 15 second limits for connecting and for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.connect();

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.write(gzip(dataString));
        wr.flush();
        wr.close();

        int responseCode = connection.getResponseCode();
        String response = readResponse(connection.getInputStream());
        if(response.contains("blacklisted"))
        {
            InternalSettings.setBlacklisted(true);
            blacklisted = true;
        }
        connection.disconnect();
        success = (responseCode == HttpsURLConnection.HTTP_CREATED) ||
                  (blacklisted ? true : false);
        return success;
    }

    /**
     * Posts the zip bytes as they are, without gzip, to "<key>/<installation>/<batch>/batch". Each
     * failing step prints its stack trace and rethrows a fresh exception of the declared type. The
     * response body is not read, so success is HTTP 201 or a blacklist flag set earlier.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static boolean send(byte[] data, String batchNumber)
        throws IOException, MalformedURLException
    {
        int installationNumber = Util.getInstallationNumber();
        URL url;
        String apiKey = InternalSettings.getApiKey();
        String apiUrlStatic = InternalSettings.getApiURLStatic();
        try
        {
            url = new URL(apiUrlStatic + "/" + apiKey + "/" + installationNumber + "/" + batchNumber + "/batch");
        }
        catch(MalformedURLException e)
        {
            e.printStackTrace();
            throw new MalformedURLException();
        }
        Log.d(TAG, "Sending to url: " + redactApiKey(url, apiKey));

        HttpsURLConnection connection;
        try
        {
            connection = (HttpsURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
        }
        catch(IOException e)
        {
            e.printStackTrace();
            throw new IOException();
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try
        {
            connection.setRequestMethod("POST");
        }
        catch(ProtocolException e)
        {
            e.printStackTrace();
            throw new IOException();
        }
        connection.setRequestProperty("Content-Type", "application/zip");
        try
        {
           connection.connect();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            throw new IOException();
        }
        try
        {
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            throw new IOException();
        }
        int responseCode;
        try
        {
            responseCode = connection.getResponseCode();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            throw new IOException();
        }
        connection.disconnect();
        return (responseCode == HttpsURLConnection.HTTP_CREATED) || (blacklisted ? true : false);
    }

    /**
     * Joins all lines of the body without separators, so the "blacklisted" check sees one string;
     * any read error is logged and yields an empty string. The stream and reader are closed in
     * finally.
     */
    private static String readResponse(InputStream inputStream)
    {
        BufferedReader reader = null;
        String lineInput;
        StringBuilder responseStringBuilder = new StringBuilder();
        try
        {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while((lineInput = reader.readLine()) != null)
            {
                responseStringBuilder.append(lineInput);
            }
            inputStream.close();
            return responseStringBuilder.toString();
        }
        catch(Exception e)
        {
            Log.w(TAG, "Failed to read response: " + e.toString());
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch(Exception e)
            {
                Log.w(TAG, e.toString());
            }
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch(Exception e)
                {
                    Log.w(TAG, e.toString());
                }
            }
        }
        return "";
    }

    /**
     * Compresses bytes in memory; closing the GZIP stream in finally writes its trailer before the
     * buffer is read, and a failing close is ignored.
     */
    private static byte[] gzip(byte[] data)
            throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;
        try
        {
            gzipOutputStream = new GZIPOutputStream(baos);
            gzipOutputStream.write(data);
        }
        finally
        {
            if(gzipOutputStream != null)
            {
                try
                {
                    gzipOutputStream.close();
                }
                catch(IOException ignore)
                {
                }
            }
        }
        return baos.toByteArray();
    }

    /**
     * Compresses the UTF-8 bytes of the string, using its length as the initial buffer size. close
     * must come before toByteArray so the gzip trailer is included.
     */
    static byte[] gzip(String str)
            throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(str.getBytes("UTF-8"));
        gzip.close();
        byte[] bytes = out.toByteArray();
        out.close();
        return bytes;
    }
}
