package com.pelnevel.appanalyzer;

/**
 * Callback for {@link PelnevelSDK#getData(android.content.Context, long, long, DataListener)} and
 * {@link PelnevelSDK#deleteData(android.content.Context, long, long, DataListener)}. Both methods
 * pass back the range they were called with, so one listener can serve several requests.
 */
public interface DataListener {

    /**
     * Called on the main thread with the collected data.
     *
     * @param json  JSON array of the combined results within the range, as built by
     *              CombinedResultHandler
     * @param start start of the requested range, as passed to getData
     * @param end   end of the requested range, as passed to getData
     */
    void onData(String json, long start, long end);

    /**
     * Called on the thread that called deleteData, before deleteData returns.
     *
     * @param rows  total number of rows deleted from the session and radio tables
     * @param start start of the requested range, as passed to deleteData
     * @param end   end of the requested range, as passed to deleteData
     */
    void onDataDeleted(int rows, long start, long end);
}
