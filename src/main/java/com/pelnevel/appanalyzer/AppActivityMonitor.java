/*
 * Samples the kernel socket tables in /proc/net/tcp, tcp6, udp and udp6 on one background thread
 * and adds up, per app uid and per remote endpoint, the transmit and receive queue sizes it finds.
 * initialize must succeed first: it starts the thread, which then waits. start wakes it for a
 * session, and it samples at intervals that double from 250 ms up to 2000 ms. pause(true) ends the
 * session: the thread hands the per-app and per-connection lists to the Reporter and then empties
 * the maps. Every piece of state is a static field that the caller's thread and the monitor thread
 * both read and write, and start uses the thread object's monitor to wake the waiting thread.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.LongSparseArray;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

class AppActivityMonitor {

    private static final String TAG = "AppActivityMonitor";

    /**
     * Only uppercase A-F are in this string, which matches the %X-style uppercase hex the kernel
     * prints in these files; hexStringToInt and hexStringToLong get each digit's value from its
     * position here.
     */
    static final String hexDigits = "0123456789ABCDEF";
    static final String decDigits = "0123456789";

    private static final String UDP_STRING = "udp";
    private static final String TCP_STRING = "tcp";

    private static final String TCP6_STRING = "tcp6";
    private static final String UDP6_STRING = "udp6";

    private static final int TCP = 0;
    private static final int TCP6 = 1;
    private static final int UDP = 2;
    private static final int UDP6 = 3;

    /**
     * First gap in milliseconds between samples of a session; it is also how long each idle sleep
     * of the monitor thread lasts.
     */
    private static final int INITIAL_SAMPLING_INTERVAL = 250;
    private static final int MAX_SAMPLING_INTERVAL = 2000;

    /**
     * A single thread object for the life of the process; it also serves as the monitor that start
     * uses to notify the waiting loop.
     */
    private static final Thread appMonitorThread = new AppMonitorThread();
    private static PackageManager packageManager;
    private static Reporter reporter;

    /**
     * Set only after the thread has started, so start, pause and stop do nothing when initialize
     * bailed out early or failed.
     */
    private static boolean initialized = false;
    private static boolean running = false;
    private static boolean monitoring = false;
    /**
     * Asks the monitor thread to empty the maps before its next read, so that start never clears
     * maps the sampling thread is using.
     */
    private static boolean clearMaps = false;
    /**
     * Set by pause(true); while it is true readProcFile reads nothing, and reportIfShould sends
     * the report and then resets the flag.
     */
    private static boolean report = false;

    private static int installationNumber;
    /**
     * Number of sampling passes in the current session; it is copied into every reported app and
     * connection.
     */
    private static int sampleCount;

    private static int sessionNumber;
    private static long startedWallclock;

    /**
     * Grows 250, 500, 1000, 2000 across one session, and start sets it back to 250.
     */
    private static int samplingInterval = INITIAL_SAMPLING_INTERVAL;

    private AppActivityMonitor() {

    }

    private static List<Integer> uidBlacklist;

    private static int myUid = android.os.Process.myUid();

    private static SparseArray<String> uidPackageNameMap;
    /**
     * Keyed by uid; every system uid shares the key -1.
     */
    private static SparseArray<ActiveApp> activeAppsMap;

    /**
     * One map per socket table, keyed by the remote address's last 32 bits times 100000 plus the
     * uid (see readProcFile).
     */
    private static LongSparseArray<ActiveAppConnection> activeAppsTcpConnectionsMap;
    private static LongSparseArray<ActiveAppConnection> activeAppsTcp6ConnectionsMap;
    private static LongSparseArray<ActiveAppConnection> activeAppsUdpConnectionsMap;
    private static LongSparseArray<ActiveAppConnection> activeAppsUdp6ConnectionsMap;

    /**
     * Totals over every sampled socket, system ones included; activeAppsToList uses them as the
     * denominators for each app's percentages.
     */
    private static int txQueueSum;
    private static int rxQueueSum;

    private static void initializeMaps() {

        uidPackageNameMap = new SparseArray<>();
        uidBlacklist = new ArrayList<>();

        activeAppsMap = new SparseArray<>();

        activeAppsTcpConnectionsMap = new LongSparseArray<>();
        activeAppsTcp6ConnectionsMap = new LongSparseArray<>();
        activeAppsUdpConnectionsMap = new LongSparseArray<>();
        activeAppsUdp6ConnectionsMap = new LongSparseArray<>();
    }

    /**
     * Resets the totals together with the maps so that the percentages of the next session start
     * from zero.
     */
    private static void clearMaps() {

        txQueueSum = 0;
        rxQueueSum = 0;

        uidBlacklist.clear();
        uidPackageNameMap.clear();
        activeAppsMap.clear();

        activeAppsTcpConnectionsMap.clear();
        activeAppsTcp6ConnectionsMap.clear();
        activeAppsUdpConnectionsMap.clear();
        activeAppsUdp6ConnectionsMap.clear();
    }

    /**
     * All three guards return before any state is touched, so unsupported SDKs, a disabled setting
     * or unreadable proc files leave the monitor uninitialized and make every later call a no-op.
     */
    static void initialize(Context context, Reporter reporter,
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            Log.d(TAG, "Unsupported Android SDK version");
            return;
        }

        if (!InternalSettings.saveActiveAppData) {

            Log.d(TAG, "Active app monitoring disabled");
            return;
        }

        if (!procFilesReadable()) {

            Log.d(TAG, "Proc files cannot be read");
            return;
        }

        // Only the first package manager and reporter are kept; a second initialize call does not
        // replace them.
        if (AppActivityMonitor.packageManager == null) {

            AppActivityMonitor.packageManager = context.getPackageManager();
        }

        if (AppActivityMonitor.reporter == null) {

            AppActivityMonitor.reporter = reporter;
        }

        AppActivityMonitor.initializeMaps();

        AppActivityMonitor.installationNumber = Util.getInstallationNumber();

        Thread thread = AppActivityMonitor.appMonitorThread;
        thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        // running must be true before the thread starts, or its outer loop would exit at once.
        AppActivityMonitor.running = true;

        try {

            // Starting the thread a second time throws IllegalThreadStateException; the catch logs
            // it and initialized keeps its earlier value.
            thread.start();
            AppActivityMonitor.initialized = true;

        } catch (Exception e) {

            Log.d(TAG, e.toString());
        }
    }

    /**
     * Requires all four tables to be readable; one unreadable file disables monitoring entirely.
     */
    private static boolean procFilesReadable() {

        String[] paths = new String[] { "/proc/net/tcp", "/proc/net/tcp6",
            "/proc/net/udp", "/proc/net/udp6" };

        for(String path : paths) {

            File file = new File(path);

            if (!file.canRead()) {

                return false;
            }
        }

        return true;
    }

    static void start(int sessionNumber, long startedWallclock) {

        if (!initialized) {

            return;
        }

        // Clearing is handed to the monitor thread through this flag rather than done here.
        clearMaps = true;

        AppActivityMonitor.sessionNumber = sessionNumber;
        AppActivityMonitor.startedWallclock = startedWallclock;

        AppActivityMonitor.monitoring = true;
        AppActivityMonitor.samplingInterval = INITIAL_SAMPLING_INTERVAL;
        AppActivityMonitor.sampleCount = 0;
        // notify needs the thread's monitor, the same object the run loop waits on inside
        // synchronized (this).
        synchronized (appMonitorThread) {

            appMonitorThread.notify();
        }
    }

    /**
     * With report false the session ends without reporting, and the collected data stays until the
     * next start clears it.
     */
    static void pause(boolean report) {

        if (!initialized) {

            return;
        }

        AppActivityMonitor.report = report;
        AppActivityMonitor.monitoring = false;
    }

    /**
     * Empties the maps from the calling thread and sets running to false, which ends the thread's
     * loops the next time they check it.
     */
    static void stop() {

        if (!initialized) {

            return;
        }

        clearMaps();
        AppActivityMonitor.running = false;
    }

    /**
     * Appends to list; connection numbers continue from the list's current size, so with 3 TCP
     * entries followed by 2 TCP6 entries the numbers run 0-2 and then 3-4.
     */
    private static List<ActiveAppConnection> activeAppConnectionsToList(
        LongSparseArray<ActiveAppConnection> connectionsMap, List<ActiveAppConnection> list) {

        int offset = list.size();

        int size = connectionsMap.size();

        ActiveAppConnection connection;
        for (int i = 0; i < size; i++) {

            connection = connectionsMap.get(connectionsMap.keyAt(i));
            connection.connectionNumber = offset + i;
            connection.setSampleCount(sampleCount);
            list.add(connection);
        }

        return list;
    }

    /**
     * Only apps with a positive tx or rx percent are added. index is the position an app will take
     * in list if added, so list must start empty for the rxMax/txMax positions to be right.
     */
    private static List<ActiveApp> activeAppsToList(SparseArray<ActiveApp> appsMap,
            List<ActiveApp> list) {

        int size = appsMap.size();

        ActiveApp app;
        int maxRx = 0;
        int maxRxIdx = 0;
        int maxTx = 0;
        int maxTxIdx = 0;
        int index = 0;
        for (int i = 0; i < size; i++) {

            app = appsMap.get(appsMap.keyAt(i));
            if (app == null) {

                continue;
            }
            app.setName(getApplicationNameFromPackageName(app.packageName));
            app.sampleCount = sampleCount;

            if (app.rxQueueSum > maxRx) {

                maxRx = app.rxQueueSum;
                maxRxIdx = index;
            }
            if (app.txQueueSum > maxTx) {

                maxTx = app.txQueueSum;
                maxTxIdx = index;
            }
            // The totals of all sampled sockets are the denominators, so one app with rx 300
            // against rxQueueSum 1200 would get 25 percent if setTxAndRxPercents divides them.
            app.setTxAndRxPercents(txQueueSum, rxQueueSum);

            if(app.txPercent > 0 || app.rxPercent > 0) {

                list.add(app);
                index++;
            }
        }
        // A positive maximum means at least one app was seen with that queue, so that app is
        // marked.
        if (maxRx > 0) {

            list.get(maxRxIdx).rxMax = true;
        }
        if (maxTx > 0) {

            list.get(maxTxIdx).txMax = true;
        }
        return list;
    }

    /**
     * Runs on the monitor thread from reportIfShould. Each report is in its own try block, so a
     * failure building or sending the app list does not stop the connection list.
     */
    static void report() {

        List<ActiveApp> activeAppsList = new ArrayList<>();
        try {

            activeAppsToList(AppActivityMonitor.activeAppsMap, activeAppsList);
            reporter.reportActiveApps(activeAppsList);
        } catch (Exception e) {

            Log.w(TAG, e.toString());
        }

        try {

            List<ActiveAppConnection> activeAppConnectionsList = new ArrayList<>();
            activeAppConnectionsToList(AppActivityMonitor.activeAppsTcpConnectionsMap,
                activeAppConnectionsList);
            activeAppConnectionsToList(AppActivityMonitor.activeAppsTcp6ConnectionsMap,
                activeAppConnectionsList);
            activeAppConnectionsToList(AppActivityMonitor.activeAppsUdpConnectionsMap,
                activeAppConnectionsList);
            activeAppConnectionsToList(AppActivityMonitor.activeAppsUdp6ConnectionsMap,
                activeAppConnectionsList);
            reporter.reportActiveAppConnections(activeAppConnectionsList);
        } catch (Exception e) {

            Log.w(TAG, e.toString());
        }
    }

    /**
     * Negative uids, including the -1 that createOrUpdateActiveApp uses for system uids, map to
     * "system" without asking the package manager. A lookup that throws or finds nothing gives "".
     */
    private static String getPackageNameFromUid(int uid) {

        if (uid < 0) {

            return "system";
        }

        String packageName;

        try {

            packageName = packageManager.getNameForUid(uid);
        } catch (Exception e) {

            return "";
        }

        if (packageName == null) {

            return "";
        }

        // Packages under these shared-uid prefixes are also reported as "system", which makes
        // createOrUpdateActiveApp merge them into uid -1.
        if (packageName.startsWith("com.google.uid.shared")
            || packageName.startsWith("android.uid.system")) {

            packageName = "system";
        }
        return packageName;
    }

    /**
     * Gives "" for null, for "system" and for packages the package manager cannot find; any other
     * package gets its label from the package manager.
     */
    private static String getApplicationNameFromPackageName(String packageName) {

        if (packageName != null && !packageName.equals("system")) {

            ApplicationInfo appInfo;

            try {

                appInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {

                return "";
            }

            return (String)packageManager.getApplicationLabel(appInfo);
        }
        return "";
    }

    /**
     * posStart is the index of the first ':' on the line. For IPv4 tables the remote address
     * column is posStart+16 to posStart+24, and the end of the substring is fixed at posStart+24.
     * For IPv6 tables that column is posStart+40 to posStart+72.
     */
    private static String getHexAddress(int type, int posStart, boolean remote, String line)
        throws IndexOutOfBoundsException {

        switch (type) {

            case TCP:
            case UDP:

                return line.substring(posStart + (remote ? 18 : 16), posStart + 24);

            case TCP6:
            case UDP6:

                // IPv4-mapped IPv6 remote addresses are cut from the last group of eight hex
                // digits, the same way IPv4 lines are.
                boolean isIPv4 = isIPv4mappedIPv6address(posStart, line);
                if (isIPv4) {

                    return line.substring(posStart + (remote ? 66 : 64), posStart + 72);

                } else {

                    return line.substring(posStart + 40, posStart + (remote ? 64 : 72));
                }
        }

        return "";
    }

    /**
     * Checks whether the IPv6 address is an IPv4-mapped IPv6 address.
     *
     * @return  True if the IPv6 address is an IPv4-mapped IPv6 address.
     *
     * @throws IndexOutOfBoundsException    If the line does not have enough characters to be a
     *                                      valid IPv6 address.
     *                                      (Note that char sequence that looks like an IPv6
     *                                      address (32 hex chars) does not necessarily have to be a
     *                                      valid address)
     */
    private static boolean isIPv4mappedIPv6address(int posStart, String line)
        throws IndexOutOfBoundsException {

        // Checks the third group of eight hex digits of the remote address (posStart+56 to +64),
        // which the kernel prints word by word in host order, so an ::ffff: mapping shows there as
        // FFFF0000.
        for (int i = posStart + 56, j = posStart + 60; i < j; i++) {

            if (line.charAt(i) != 'F') {

                return false;
            }
        }

        for (int i = posStart + 60, j = posStart + 64; i < j; i++) {

            if (line.charAt(i) != '0') {

                return false;
            }
        }

        return true;
    }


    /**
     * @return  The last 32 bits from IP in long.
     *
     * @throws IndexOutOfBoundsException    See isIPv4mappedIPv6address(int posStart, String line)
     */
    private static long getLast32BitsFromHexIp(int type, int posStart, String line)
            throws IndexOutOfBoundsException {

        // Uses the last eight hex digits of the remote address, so "0100007F" gives 16777343.
        // Unknown types give 0.
        long result = 0;

        if (type == TCP || type == UDP) {

            result = hexStringToLong(CharBuffer.wrap(line, posStart + 16, posStart + 24));
        }

        if (type == TCP6 || type == UDP6) {

            result = hexStringToLong(CharBuffer.wrap(line, posStart + 64, posStart + 72));
        }

        return result;
    }

    /**
     * Reads the remote port column: four hex digits, so "01BB" gives 443. Unknown types give -1.
     */
    private static int getPort(int type, int posStart, String line)
        throws IndexOutOfBoundsException {

        int result = -1;

        if (type == TCP || type == UDP) {

            result = hexStringToInt(CharBuffer.wrap(line, posStart + 25, posStart + 29));
        }

        if (type == TCP6 || type == UDP6) {

            result = hexStringToInt(CharBuffer.wrap(line, posStart + 73, posStart + 77));
        }

        return result;
    }

    private static ActiveAppConnection createOrUpdateActiveAppConnection(
            ActiveAppConnection activeAppConnection, int type, int posStart, int appUid, int port,
            int txQueue, int rxQueue, String line)
        throws IndexOutOfBoundsException {

        if (activeAppConnection == null) {

            String hexAddress = getHexAddress(type, posStart, true, line);
            activeAppConnection = new ActiveAppConnection(installationNumber, sessionNumber,
                startedWallclock, appUid, getTypeString(type), hexAddress, port);
        }

        activeAppConnection.setValues(txQueue, rxQueue);

        return activeAppConnection;
    }

    /**
     * Returns true only for app uids above 0, so system sockets add to the app totals but never
     * get a connection entry. Excluded UDP sockets add to nothing at all.
     */
    private static boolean createOrUpdateActiveApp(int appUid, int type, int port, int txQueue,
            int rxQueue) {

        // Drops this app's own UDP sockets whose remote port is 4500, before their queues are
        // added to any total.
        if ((type == UDP || type == UDP6) && appUid == android.os.Process.myUid()
            && port == 4500) {

            return false;
        }

        // Added before the uid is folded, so system traffic still counts in the denominators used
        // for the percentages.
        txQueueSum += txQueue;
        rxQueueSum += rxQueue;

        boolean valid = false;

        // Uids 0, 1000 and 1001 are folded into -1, which getPackageNameFromUid names "system".
        if (appUid == 1000 || appUid == 1001 || appUid == 0) {

            appUid = -1;
        }

        String appPackageName = getPackageNameFromUid(appUid);
        // A package name resolved as "system" also moves the entry to key -1, so all system
        // activity lands in one ActiveApp.
        appUid = appPackageName.equals("system") ? -1 : appUid;
        ActiveApp activeApp = activeAppsMap.get(appUid);

        if (activeApp == null) {

            activeApp = new ActiveApp(installationNumber, sessionNumber, startedWallclock,
                appUid, appPackageName);

            activeAppsMap.put(appUid, activeApp);
        }

        activeApp.addValues(txQueue, rxQueue);

        if (appUid > 0) {

            valid = true;
        }

        return valid;
    }

    /**
     * One sampling pass. It fixes the order TCP, TCP6, UDP, UDP6, and that order also decides the
     * connection numbering at report time.
     */
    private static void readAppConnections() {

        readProcFile(TCP, activeAppsTcpConnectionsMap);
        readProcFile(TCP6, activeAppsTcp6ConnectionsMap);
        readProcFile(UDP, activeAppsUdpConnectionsMap);
        readProcFile(UDP6, activeAppsUdp6ConnectionsMap);
    }

    /**
     * Reads eight hex digits right after the state column, just before the ':' that separates tx
     * and rx queues. Unknown types give 0.
     */
    private static int getTxQueue(int type, int posStart, String line)
            throws IndexOutOfBoundsException {

        int txQueue = 0;

        if (type == TCP || type == UDP) {

            txQueue = hexStringToInt(
                    CharBuffer.wrap(line, posStart + 33, posStart + 41));
        }

        if (type == TCP6 || type == UDP6) {

            txQueue = hexStringToInt(
                    CharBuffer.wrap(line, posStart + 81, posStart + 89));
        }

        return txQueue;
    }

    /**
     * Reads the eight hex digits after that ':'.
     */
    private static int getRxQueue(int type, int posStart, String line)
            throws IndexOutOfBoundsException {

        int rxQueue = 0;
        if (type == TCP || type == UDP) {

            rxQueue = hexStringToInt(
                    CharBuffer.wrap(line, posStart + 42, posStart + 50));
        }

        if (type == TCP6 || type == UDP6) {

            rxQueue = hexStringToInt(
                    CharBuffer.wrap(line, posStart + 90, posStart + 98));
        }

        return rxQueue;
    }

    /**
     * Returns the two hex digits of the socket state column as text, not decoded.
     */
    private static String getState(int type, int posStart, String line)
            throws IndexOutOfBoundsException {

        String connectionState = "";

        if (type == TCP || type == UDP) {

            connectionState = line.substring(posStart + 30, posStart + 32);
        }

        if (type == TCP6 || type == UDP6) {

            connectionState = line.substring(posStart + 78, posStart + 80);
        }

        return connectionState;
    }

    /**
     * The uid column is five characters wide and right-aligned, so leading spaces parse as zeros,
     * e.g. "10123" gives 10123.
     */
    private static int getUid(int type, int posStart, String line)
            throws IndexOutOfBoundsException {

        int uid = 0;

        if (type == TCP || type == UDP) {

            uid = decStringToInt(CharBuffer.wrap(line, posStart + 72, posStart + 77));
        }

        if (type == TCP6 || type == UDP6) {

            uid = decStringToInt(CharBuffer.wrap(line, posStart + 120, posStart + 125));
        }

        return uid;
    }

    /**
     * Starts looking one past index and returns -1 once it runs off the end; setTcpValues chains
     * these calls to walk from column to column.
     */
    private static int getIndexOfNextSpaceChar(int index, String line) {

        while (true) {

            index++;
            if (index > line.length() - 1) {

                return -1;
            }

            if (line.charAt(index) == ' ') {

                break;
            }
        }

        return index;
    }

    /**
     * Counterpart that skips runs of spaces; it also returns -1 past the end.
     */
    private static int getIndexOfNextNonSpaceChar(int index, String line) {

        while (true) {

            index++;
            if (index > line.length() - 1) {

                return -1;
            }

            if (line.charAt(index) != ' ') {

                break;
            }
        }

        return index;
    }

    /**
     * Only TCP and TCP6 lines get these values; UDP types leave index at -1 and return. A missing
     * column makes CharBuffer.wrap or substring throw IndexOutOfBoundsException, which
     * readProcFile catches for that line.
     */
    private static void setTcpValues(int type, int posStart, String line,
            ActiveAppConnection activeAppConnection)
            throws IndexOutOfBoundsException {

        int index = -1;

        switch (type) {

            case TCP:

                // posStart+87 (posStart+135 for TCP6) is the first character of the column after
                // the fixed-width part of the line, counted here as column 1.
                index = posStart + 87;
                break;
            case TCP6:

                index = posStart + 135;
                break;
        }

        if (index < 0) {

            return;
        }

        // Skip three space-separated columns
        index = getIndexOfNextSpaceChar(index, line);

        index = getIndexOfNextSpaceChar(index + 1, line);

        index = getIndexOfNextSpaceChar(index + 1, line);

        // Column 4 is stored as retransmits.
        int indexStart = index + 1;
        int indexEnd = getIndexOfNextSpaceChar(indexStart, line);
        int retransmits = decStringToInt(CharBuffer.wrap(line, indexStart, indexEnd));

        index = indexEnd + 1;

        // Skips columns 5 and 6; column 7 becomes probes.
        index = getIndexOfNextSpaceChar(index, line);

        index = getIndexOfNextSpaceChar(index + 1, line);

        indexStart = index + 1;
        indexEnd = getIndexOfNextSpaceChar(indexStart, line);
        int probes = decStringToInt(CharBuffer.wrap(line, indexStart, indexEnd));

        index = indexEnd + 1;

        indexEnd = getIndexOfNextSpaceChar(index, line);

        // Column 8 is the last one read as pending, and it may run to the end of the line when no
        // space follows it.
        if (indexEnd == -1) {

            indexEnd = line.length();
        }

        int pending = decStringToInt(CharBuffer.wrap(line, index, indexEnd));

        activeAppConnection.setValues(retransmits, probes, pending);
    }

    /**
     * @param type: TCP/UDP 4/6
     */
    private static void readProcFile(int type, LongSparseArray<ActiveAppConnection> connectionsMap) {

        // While a report is pending, nothing is read, so the maps cannot change between pause and
        // the report that follows it.
        if (report) {

            return;
        }

        // Runs the clear that start deferred, before any data of the new session is added.
        if (clearMaps) {

            clearMaps();
            clearMaps = false;
        }

        BufferedReader in = null;
        FileInputStream stream = null;

        // The type string doubles as the name of the kernel table file, e.g. TCP6 reads
        // /proc/net/tcp6.
        String fileName = "/proc/net/" + getTypeString(type);

        File file = new File(fileName);
        if (file.exists()) {

            try {

                stream = new FileInputStream(file);
                in = new BufferedReader(new InputStreamReader(stream));
                // The first line is the column header.
                String line = in.readLine(); // skip first line

                ActiveAppConnection activeAppConnection;

                while (true) {

                    if (!((line = in.readLine()) != null)) {

                        break; // file end reached
                    }
                    try {

                        // The first ':' ends the slot number at the start of each line, and all
                        // fixed column offsets are measured from it.
                        int posStart = line.indexOf(":");

                        int txQueue = getTxQueue(type, posStart, line);
                        int rxQueue = getRxQueue(type, posStart, line);

                        // Idle sockets, with both queues empty, are skipped before uid, port and
                        // address are parsed.
                        if (txQueue <= 0 && rxQueue <= 0) {

                            continue;
                        }

                        int appUid = getUid(type, posStart, line);
                        int port = getPort(type, posStart, line);

                        if (!createOrUpdateActiveApp(appUid, type, port, txQueue, rxQueue)) {

                            continue;
                        }

                        // Combine the last 32 bits from IP with the uid (lowest 5 decimal
                        // digits) to get the connection key
                        long connectionKey = getLast32BitsFromHexIp(type, posStart, line) * 100000L;
                        // Example: remote "0100007F" gives 16777343, times 100000 is
                        // 1677734300000, plus uid 10123 gives 1677734310123. The same remote
                        // address used by two uids gets two keys.
                        connectionKey += appUid;

                        activeAppConnection = connectionsMap.get(connectionKey);

                        try {

                            activeAppConnection = createOrUpdateActiveAppConnection(
                                activeAppConnection, type, posStart, appUid, port, txQueue, rxQueue,
                                line);

                            setTcpValues(type, posStart, line, activeAppConnection);

                            // The state is recorded only while fewer than 1,500,000 units of wall
                            // clock (1.5 s in microseconds) have passed since the session started.
                            if (Time.getWallClockTimeInMicros() - startedWallclock < 1500 * 1000) {

                                String connectionState = getState(type, posStart, line);
                                activeAppConnection.setState(connectionState);
                            }

                            // A connection is stored only after every step above has parsed; one
                            // failing step leaves the map unchanged for that line.
                            connectionsMap.put(connectionKey, activeAppConnection);
                        } catch (IndexOutOfBoundsException e) {

                            Log.w(TAG, "Failed to parse connection values:\n" + e.toString());
                        }
                    } catch (IndexOutOfBoundsException e) {

                        // Line does not have enough columns
                        Log.w(TAG, "Failed to parse connection values:\n" + e.toString());
                    }
                }

            } catch (FileNotFoundException e) {

                Log.d(TAG, "File not found: " + file);

            } catch (IOException e) {

                Log.d(TAG, "Error reading " + file + "\n" + e.toString());

            } catch (IllegalArgumentException e) {

                Log.d(TAG, e.toString());
            } finally {
                // The stream and the reader are each closed on their own, so a failure closing one
                // does not skip the other.
                if (stream != null) {

                    try {

                        stream.close();
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
                if (in != null) {

                    try {

                        in.close();
                    } catch (Exception e) {

                        Log.w(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Multiplies by 16 for every character, and a space counts as the digit 0, so "001A" gives 26.
     * Eight hex digits can exceed the int range.
     */
    static int hexStringToInt(CharBuffer chars) {

        char c;
        int result = 0;

        for (int i = 0; i < chars.length(); i++) {

            c = chars.charAt(i);
            result = result * 16 + (c != ' ' ? hexDigits.indexOf(c) : 0);
        }

        return result;
    }

    /**
     * Same as hexStringToInt but builds the result in a long, so 8-digit values such as "FFFFFFFF"
     * give 4294967295.
     */
    static long hexStringToLong(CharBuffer chars) {

        char c;
        long result = 0;

        for (int i = 0; i < chars.length(); i++) {

            c = chars.charAt(i);
            result = result * 16L + (c != ' ' ? hexDigits.indexOf(c) : 0);
        }

        return result;
    }

    /**
     * A '-' anywhere sets the sign of the whole result. Because every character, spaces included,
     * multiplies the running result by 10, leading spaces act as zeros, e.g. "  42" gives 42.
     */
    static int decStringToInt(CharBuffer chars) {

        char c;
        boolean negative = false;
        int result = 0;

        for (int i = 0; i < chars.length(); i++) {

            c = chars.charAt(i);
            result *= 10;
            switch (c) {

                case '-':
                    negative = true;
                    break;
                case ' ':
                    break;
                default:
                    result += decDigits.indexOf(c);
                    break;
            }
        }

        if (negative) {

            return -1 * result;
        }

        return result;
    }

    /**
     * Spaces count as zero digits here as well.
     */
    static long decStringToLong(CharBuffer chars) {

        char c;
        long result = 0;

        for (int i = 0; i < chars.length(); i++) {

            c = chars.charAt(i);
            result = result * 10 + (c != ' ' ? decDigits.indexOf(c) : 0);
        }

        return result;
    }

    /**
     * Reverses the byte pairs in each block of eight hex digits and puts a ':' after every four,
     * so "B80D0120" becomes "2001:0DB8". The input length must be a multiple of 8, or substring
     * throws.
     */
    private static String hexAddressToIPv6Address(String hexIPv6) {

        int i = 0;
        StringBuilder result = new StringBuilder();

        String section;

        int subSectionIdx;

        while (i < hexIPv6.length()) {

            section = hexIPv6.substring(i, i + 8);

            subSectionIdx = section.length() - 1;
            while (subSectionIdx >= 0) {

                result.append(section.substring(subSectionIdx - 1, subSectionIdx + 1));
                if (subSectionIdx == 5) {

                    result.append(":");
                } else {

                    result.append("");
                }

                subSectionIdx -= 2;
            }

            result.append(":");

            i += 8;
        }

        // Removes the ':' left after the last block.
        return result.substring(0, result.length() - 1);
    }

    /**
     * Each pair is put in front of the result built so far, which reverses the byte order:
     * "0100007F" gives 1, 0.1, 0.0.1, then 127.0.0.1.
     */
    private static String hexAddressToIPv4Address(String hexIPv4) {

        StringBuilder result = new StringBuilder();

        String dot;

        int i = 0;
        while (i < hexIPv4.length()) {

            dot = (i != 0 ? "." : "");

            result.insert(0, Integer.parseInt(hexIPv4.substring(i, i + 2), 16) + dot);

            i += 2;
        }

        return result.toString();
    }

    /**
     * Plain base-16 parse, e.g. "01BB" gives 443; text that is not hex throws
     * NumberFormatException.
     */
    private static int hexPortToIntPort(String hexPort) {

        return Integer.parseInt(hexPort, 16);
    }

    /**
     * Unknown types map to "", which would make readProcFile look for the file /proc/net/ itself.
     */
    private static String getTypeString(int type) {

        switch (type) {

            case TCP: {

                return TCP_STRING;
            }

            case TCP6: {

                return TCP6_STRING;
            }

            case UDP: {

                return UDP_STRING;
            }

            case UDP6: {

                return UDP6_STRING;
            }

            default: {

                return "";
            }
        }
    }

    /**
     * Runs for as long as running is true, alternating between waiting for start and sampling
     * until monitoring goes false.
     */
    private static class AppMonitorThread extends Thread {

        @Override
        public void run() {

            super.run();

            try {

                // Asks for a high scheduling priority so that samples keep their timing; if the
                // call fails the thread runs at its default priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            } catch (Exception e) {

                // Ignore
            }

            long now;
            long loopStart;

            while (running) {

                // The loop around wait guards against wakeups that are not from start, and it also
                // ends when running goes false.
                while (!AppActivityMonitor.monitoring && running) {

                    synchronized (this) {

                        try {

                            this.wait();
                        } catch (InterruptedException e) {

                            // Ignore
                        }
                    }
                }

                loopStart = Time.getMonotonicTimeInMillis();

                while (AppActivityMonitor.monitoring && running) {

                    reportIfShould();

                    try {

                        // Sleeps in fixed 250 ms steps so that pause is noticed within about that
                        // time, while samplingInterval decides when a sample is taken.
                        Thread.sleep(INITIAL_SAMPLING_INTERVAL);
                    } catch (InterruptedException e) {

                        // Ignore
                    }

                    now = Time.getMonotonicTimeInMillis();
                    // Example: with samplingInterval 1000 and a 250 ms sleep, about three ticks
                    // only check for a report before the fourth one samples.
                    if (now - loopStart < samplingInterval) {

                        continue;
                    }
                    // Catches a pause that arrives during the sleep, so no sample is taken after
                    // monitoring stops.
                    if (!AppActivityMonitor.monitoring) {

                        continue;
                    }
                    loopStart = Time.getMonotonicTimeInMillis();
                    sampleCount++;

                    readAppConnections();

                    // Doubling stops once 2000 is reached: 250, 500, 1000, 2000, 2000.
                    if (samplingInterval < MAX_SAMPLING_INTERVAL) {

                        samplingInterval *= 2;
                    }
                }

                // Handles a pause(true) that ended the loop before the next tick checked for it.
                reportIfShould();
            }
        }

        /**
         * Sends the report, then clears the maps and drops any clear request still pending, so the
         * next session starts from empty maps.
         */
        private void reportIfShould() {

            if (AppActivityMonitor.report) {

                AppActivityMonitor.report();
                AppActivityMonitor.report = false;

                clearMaps();
                AppActivityMonitor.clearMaps = false;
            }
        }
    }
}
