/*
 * Runs a Callable on an Executor and hands its result to a callback on a Handler bound to the
 * given Looper, which is the main thread unless another is given. Constructors that take no
 * executor create a new single-thread executor for each instance, so that runner's tasks run one
 * at a time in submission order.
 */
package com.pelnevel.appanalyzer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class TaskRunner {
    private final Executor executor;
    private final Handler handler;

    public interface Callback<R> {
        void onComplete(R result);
    }

    TaskRunner(Executor executor, Looper looper) {
        this.executor = executor;
        this.handler = new Handler(looper);
    }

    TaskRunner(Executor executor) {
        this(executor, Looper.getMainLooper());
    }

    TaskRunner(Looper looper) {
        this(Executors.newSingleThreadExecutor(), looper);
    }

    TaskRunner() {
        this(Executors.newSingleThreadExecutor(), Looper.getMainLooper());
    }

    public <T> void executeAsync(Callable<T> callable, Callback<T> callback) {
        executor.execute(() -> {
            // If the callable throws, the stack trace is printed and the callback still runs, with
            // null as its result.
            T result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Copied into an effectively final local so the posted lambda can capture it.
            final T finalResult = result;
            handler.post(() -> callback.onComplete(finalResult));
        });
    }
}
