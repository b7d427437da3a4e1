/*
 * Keeps a background worker busy for up to 120 seconds by repeatedly checking isStopped.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Worker that stays busy until it is stopped or MAX_EXECUTION_TIME has passed.
 */

public class PelnevelWorkManager extends Worker {

    private static final long MAX_EXECUTION_TIME = 1000 * 120;


    public PelnevelWorkManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @Override
    public Result doWork() {
        // Loops without sleeping. It returns failure as soon as the work is stopped, and success
        // once MAX_EXECUTION_TIME (120000 ms) has passed.
        final long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) < MAX_EXECUTION_TIME) {
            if (isStopped()) {
               return Result.failure();
            }

        }
        return Result.success();
    }
}
