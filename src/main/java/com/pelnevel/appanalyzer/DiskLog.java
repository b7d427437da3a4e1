/*
 * Mirrors the android.util.Log calls and also buffers each message, with a UTC time stamp and
 * level letter, in one static string shared by all callers. When more than a minute has passed
 * since the last successful write, the buffer is appended to nr_log.txt in the app's files
 * directory and cleared. initializeLogFile must run first; until then the buffer keeps growing and
 * nothing reaches disk. A WriteLock serialises all buffer and file access.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

// For debugging

/**
 *  A copy of Android's Log functions, but outputs the log to a file instead of the terminal.
 */
public class DiskLog {
        private static File logFile;
        private static String logString = "";
        /**
         * Milliseconds, so 60,000 ms between disk writes.
         */
        private static final int WRITING_INTERVAL = 60 * 1000; // write interval to file
    private static WriteLock logLock = new WriteLock();
        /**
         * Starts at 0, so the first append after startup is written as soon as the clock reads
         * more than 60,000.
         */
        private static long lastLogWrite = 0;

        public static void initializeLogFile(Context context) {
            Log.d("DiskLog", "Initializing log file");
            logFile = new File(context.getFilesDir() + "/nr_log.txt");
            Log.d("DiskLog", "Log file " + logFile.getAbsolutePath() + "initialized");
        }

    private static void appendToLogString(String tag, String level, String msg) {
        String timeStamp = Util.getUTCTimestampStringFromMillis(Time.getDeviceWallClockTimeInMillis());
            String logLine = "" + timeStamp + " " + level + "/" + tag + ": " + msg + "\n";
            try {
                // The lock covers both the string append and the file write; the inner finally
                // releases it even when writing throws, and the outer catch only logs the error.
                logLock.lockWrite();
                try {
                logString = logString + logLine;
                if( (Time.getDeviceWallClockTimeInMillis() - lastLogWrite) > WRITING_INTERVAL){
                    if(logFile!=null) {
                        Log.d("DiskLog", "Writing log to " + logFile.getAbsolutePath());
                    }

                    if(logFile!=null) {
                        // createNewFile does nothing if the file already exists, and FileWriter
                        // opens in append mode, so earlier flushes are kept.
                        logFile.createNewFile();
                        final Writer writer = new BufferedWriter(new FileWriter(logFile, true), 1024);
                        writer.write(logString);
                        writer.close();


                        // The buffer is cleared and the time updated only after close succeeds, so
                        // a failed write leaves the text in memory for the next attempt.
                        lastLogWrite = Time.getDeviceWallClockTimeInMillis();
                        logString = "";
                    } else if(logFile==null) {
                        Log.d("DiskLog", "LogFile is null");
                    } else {
                        Log.d("DiskLog", "Can't write to " + logFile.getAbsolutePath());
                    }
                }
                } finally {
                    logLock.unlockWrite();
                }
            } catch (Exception e) {
                Log.e("DiskLog", e.toString());
            }
        }
        /**
         * The caller-class variants prefix the message with the class name in brackets and
         * delegate to the matching two-argument method.
         */
        public static void d(String tag, String callerClass, String msg) {
            d(tag, "[" + callerClass + "]: " + msg);
        }

        public static void e(String tag, String callerClass, String msg) {
            e(tag, "[" + callerClass + "]: " + msg);
        }

        public static void i(String tag, String callerClass, String msg) {
            i(tag, "[" + callerClass + "]: " + msg);
        }

        public static void w(String tag, String callerClass, String msg) {
            w(tag, "[" + callerClass + "]: " + msg);
        }

        public static void wtf(String tag, String callerClass, String msg) {
            wtf(tag, "[" + callerClass + "]: " + msg);
        }

        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
            appendToLogString(tag, "D", msg);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
            appendToLogString(tag, "E", msg);
        }

        /**
         * Writes only to the system log; unlike the other methods, nothing is added to the file
         * buffer.
         */
        public static void e(String tag, Exception e) {
            android.util.Log.e(tag, e.toString());
        }

        public static void i(String tag, String msg) {
            android.util.Log.i(tag, msg);
            appendToLogString(tag, "I", msg);
        }

        public static void v(String tag, String msg) {
            android.util.Log.v(tag, msg);
            appendToLogString(tag, "V", msg);
        }

        public static void w(String tag, String msg) {
            android.util.Log.w(tag, msg);
            appendToLogString(tag, "W", msg);
        }

        public static void wtf(String tag, String msg) {
            android.util.Log.wtf(tag, msg);
            appendToLogString(tag, "WTF", msg);
        }
    }
