/*
 * Hands the injected statistics object to the callback executor's onStatisticsUpdate and returns
 * without waiting for the callbacks. A listener on the returned future only logs, at trace level
 * on success and at error level on failure. Failures reported through the future are therefore
 * logged instead of thrown from run.
 */
package com.fenletor.hivemq.jobs;

import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job to call all statistics callbacks asynchronously
 *
 *
 */
public class CallbackStatisticsJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(CallbackStatisticsJob.class);

    private final HiveMQStatistics statistics;
    private final CallbackExecutor callbackExecutor;

    @Inject
    public CallbackStatisticsJob(final HiveMQStatistics statistics, final CallbackExecutor callbackExecutor) {
        this.statistics = statistics;
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public void run() {


        //Call the callbacks and await non-blocking
        final ListenableFuture<List<Void>> callbackFuture = callbackExecutor.onStatisticsUpdate(statistics);

        // The two-argument addCallback runs the listener on the thread that completes the future,
        // or on this thread if the future is already done.
        Futures.addCallback(callbackFuture, new FutureCallback<List<Void>>() {

            @Override
            public void onSuccess(final List<Void> result) {
                log.trace("Callbacks executed successfully");
            }

            @Override
            public void onFailure(final Throwable t) {
                log.error("An error occured while calling the statistics Callbacks", t);
            }
        });

    }
}
