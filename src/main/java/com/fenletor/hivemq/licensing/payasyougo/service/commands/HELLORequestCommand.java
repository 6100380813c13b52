/*
 * Sends the HELLO request to the PAYG server with up to eight attempts. Each attempt is scheduled
 * on this instance's own single-thread executor after a delay taken from the backoff strategy. The
 * calling thread blocks on each attempt in turn. The first attempt that completes without an
 * exception ends the loop; a failed one is logged and the next is scheduled. An interrupt stops
 * retrying and restores the thread's interrupt flag. The executor is shut down when call finishes,
 * so a second call on the same instance would have its scheduling rejected.
 */
package com.fenletor.hivemq.licensing.payasyougo.service.commands;

import com.fenletor.hivemq.licensing.payasyougo.client.PaygHTTPClient;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.HELLOPaygResponse;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.PaygResponse;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygException;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygServerCommunicationException;
import com.fenletor.hivemq.licensing.payasyougo.service.backoff.BackoffStrategy;
import com.fenletor.hivemq.licensing.payasyougo.service.backoff.ExponentialBackoffStrategy;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes HELLO requests to the PAYG server.
 * There are up to 8 tries with exponential backoff.
 */
public class HELLORequestCommand implements Callable<HELLOPaygResponse> {

    private static final Logger log = LoggerFactory.getLogger(HELLORequestCommand.class);
    static final int MAXIMUM_TRIES = 8;
    private final PaygHTTPClient httpClient;
    private final byte[] requestBytes;
    @VisibleForTesting
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    @VisibleForTesting
    BackoffStrategy backoffStrategy = new ExponentialBackoffStrategy(0);

    public HELLORequestCommand(final PaygHTTPClient httpClient, final byte[] requestBytes) {
        this.httpClient = httpClient;
        this.requestBytes = requestBytes;
    }

    @Override
    public HELLOPaygResponse call() throws Exception {
        try {
            PaygResponse response = null;
            for (int i = 0; i < MAXIMUM_TRIES; i++) {
                // Drawn on every pass, including the first, so the delay stays in step with the
                // try number.
                int delay = backoffStrategy.nextValue();
                if (i != 0) {
                    log.info("Trying again in {} seconds", delay);
                }
                ScheduledFuture<HELLOPaygResponse> schedule = executor.schedule(new Callable<HELLOPaygResponse>() {
                    @Override
                    public HELLOPaygResponse call() throws Exception {
                        return httpClient.sendPaygRequest(requestBytes, HELLOPaygResponse.class);
                    }
                }, delay, TimeUnit.SECONDS);

                try {
                    // Blocks until the scheduled attempt has run. Any normal return ends the loop,
                    // including null, which is then reported below as a communication failure.
                    response = schedule.get();
                    break;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    //we got interrupted, time to take a break
                    log.warn("Sending the start request to the PAYG server was interrupted.");
                    break;
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof PaygException) {
                        log.error("Error while registering at the PAYG server: {}", e.getCause().getMessage());
                    } else {
                        log.error("An unexpected error occurred while registering at the PAYG server: ", e.getCause());
                    }
                }
            }

            // Reached when every try failed, when the wait was interrupted, or when the client
            // returned null.
            if (response == null) {
                throw new PaygServerCommunicationException("Could not contact PAYG server");
            }
            if (response instanceof HELLOPaygResponse) {
                return (HELLOPaygResponse) response;
            }
            throw new PaygServerCommunicationException("Did not receive a valid response");
        } finally {
            // Placed in finally so the executor thread is released even when an exception leaves
            // call.
            executor.shutdown();
        }
    }
}
