/*
 * Sends lifecycle messages to the pay-as-you-go server and keeps local price-category state in
 * line with its replies. Each send method builds a request. A task on the internal scheduled pool
 * then passes the encrypted request as a command to the injected command executor, and a callback
 * on the resulting future checks the reply. A valid HELLO sets the connected flag, loads price
 * categories and starts hourly heartbeats, while any reply marked INVALID or failing verification
 * ends the process. Failed heartbeats and price category changes go into a shared queue that is
 * resent as batches until it drains, and shutdown flushes that queue before sending BYE.
 */
package com.fenletor.hivemq.licensing.payasyougo.service;

import com.fenletor.hivemq.ioc.annotations.PayAsYouGo;
import com.fenletor.hivemq.licensing.payasyougo.client.PaygHTTPClient;
import com.fenletor.hivemq.licensing.payasyougo.client.PaygRequestCreator;
import com.fenletor.hivemq.licensing.payasyougo.crypto.PaygRequestEncryptor;
import com.fenletor.hivemq.licensing.payasyougo.crypto.PaygResponseVerifier;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.BYEPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.BatchPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.BatchableRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.HEARTBEATPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.HELLOPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.PRICECATEGORYCHANGEPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.BATCHResponse;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.BYEResponse;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.CHANGEDPRICECATEGORYResponse;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.HEARTBEATResponse;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.HELLOPaygResponse;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.ResponseStatus;
import com.fenletor.hivemq.licensing.payasyougo.ioc.scheduler.QuartzPaygHeartbeatScheduler;
import com.fenletor.hivemq.licensing.payasyougo.service.commands.BATCHRequestCommand;
import com.fenletor.hivemq.licensing.payasyougo.service.commands.BYERequestCommand;
import com.fenletor.hivemq.licensing.payasyougo.service.commands.CHANGEDPRICECATEGORYRequestCommand;
import com.fenletor.hivemq.licensing.payasyougo.service.commands.HEARTBEATRequestCommand;
import com.fenletor.hivemq.licensing.payasyougo.service.commands.HELLORequestCommand;
import com.fenletor.hivemq.licensing.payasyougo.service.pricecategory.PriceCategoryService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Date;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaygServiceImpl implements PaygService {

    private static final Logger log = LoggerFactory.getLogger(PaygServiceImpl.class);

    /**
     * Requests whose send failed, in arrival order; failure callbacks add to it and successful
     * batch replies remove from its head, so it has to tolerate access from several threads.
     */
    private final Queue<BatchableRequest> requests = new LinkedBlockingQueue<>();

    /**
     * Once set, new heartbeats and price category changes are dropped, while BYE and batch sends
     * still go out.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    @VisibleForTesting
    final TimeUnit MINUTES= TimeUnit.MINUTES;

    private final PaygHTTPClient httpClient;
	private final PaygRequestCreator paygRequestCreator;
	private final PaygRequestEncryptor encryptor;
	private final ListeningExecutorService commandExecutor;
    private final PriceCategoryService priceCategoryService;
    private final QuartzPaygHeartbeatScheduler heartbeatScheduler;
    private final PaygResponseVerifier paygResponseVerifier;
    /**
     * Created in postConstruct rather than the constructor, so that method has to run before any
     * send method or shutdown.
     */
    private ListeningScheduledExecutorService executor;
    /**
     * True from the moment a batch loop starts until a batch reply leaves the queue empty,
     * including while a failed batch waits for its retry; it stops a second loop from starting.
     */
    private final AtomicBoolean sendBatched = new AtomicBoolean(false);
    /**
     * Only a verified HELLO reply sets this; nothing in this class clears it.
     */
    private final AtomicBoolean connectedToPaygServer = new AtomicBoolean(false);

    @Inject
    PaygServiceImpl(PaygHTTPClient httpClient,
                    PaygRequestCreator paygRequestCreator, PaygRequestEncryptor encryptor,
                    @PayAsYouGo ListeningExecutorService commandExecutor,
                    PriceCategoryService priceCategoryService, QuartzPaygHeartbeatScheduler heartbeatScheduler,
                    PaygResponseVerifier paygResponseVerifier)
    {
        this.httpClient = httpClient;
        this.paygRequestCreator = paygRequestCreator;
        this.encryptor = encryptor;
        this.commandExecutor = commandExecutor;
        this.priceCategoryService = priceCategoryService;
        this.heartbeatScheduler = heartbeatScheduler;
        this.paygResponseVerifier = paygResponseVerifier;
    }

    @PostConstruct
    public void postConstruct() {
        // Ten threads run the send tasks together with the delayed HELLO and batch retries.
        executor = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(10));
    }

    @Override
    public void shutdown() throws InterruptedException {
        // The flag is set first so heartbeats firing during shutdown stop producing new requests.
        shutdown.set(true);
        // Any queued failures are sent once more before the goodbye.
        if(sendBatched.get())
        {
            sendBatchedRequest();
        }
        log.debug("Sending PAYG BYE Request");
        sendByeRequest();
        // Both sends are asynchronous; the pause gives the submitted tasks time to run before the
        // pool stops taking new work.
        Thread.sleep(2000L);
        log.trace("Shutting down PAYG HTTP request executor");
        // Tasks already submitted may still run, but anything submitted after this, such as a
        // later retry, is rejected by the pool.
        executor.shutdown();
    }

    @Override
    public boolean connectedToPaygServer() {
        return connectedToPaygServer.get();
    }

    @Override
	public void sendStartRequest()
	{
        HELLOPaygRequest helloRequest = paygRequestCreator.createHelloRequest();
        // HELLO is encrypted once, here, so every retry resends the same bytes.
        byte[] encryptedRequest = encryptor.encryptRequest(helloRequest);
        executor.submit(startHello(encryptedRequest, executor));
	}


    @Override
    public void sendPriceCategoryChangedRequest(String newPriceCategoryId)
    {
        // After shutdown the change is dropped rather than queued.
        if(!shutdown.get())
        {
            PRICECATEGORYCHANGEPaygRequest changedRequest = paygRequestCreator.createPriceCategoryChangedRequest(newPriceCategoryId);
            executor.submit(startChangedRequest(changedRequest));
        }
    }

    @Override
    public void sendHeartbeatRequest() {
        if(!shutdown.get())
        {
            // The category is captured when the request is built; a heartbeat that fails and is
            // batched later keeps the category from that moment.
            String currentPriceCategory = priceCategoryService.getCurrentPriceCategory();
            HEARTBEATPaygRequest heartbeatRequest = paygRequestCreator.createHeartbeatRequest(currentPriceCategory);
            executor.submit(startHeartbeatRequest(heartbeatRequest));
        }
    }

    @Override
    public void sendByeRequest() {
        // No shutdown check here, because shutdown itself calls this after setting the flag.
        String currentPriceCategory = priceCategoryService.getCurrentPriceCategory();
        BYEPaygRequest byeRequest = paygRequestCreator.createByeRequest(currentPriceCategory);
        executor.submit(startByeRequest(byeRequest));
    }

    public void sendBatchedRequest() {
        // Each call builds a fresh batch from the queue as it stands at that moment; entries are
        // removed only after the server accepts a batch.
        BatchPaygRequest batched = paygRequestCreator.createBatched(requests);

        executor.submit(startBatchRequest(batched));
    }

    /**
     * The executor argument is the same internal pool; the failure path schedules a new copy of
     * this task on it, so registration retries every 5 minutes until a reply arrives.
     */
    private Runnable startHello(final byte[] encryptedRequest, final ScheduledExecutorService executor)
    {
        return new Runnable() {
            @Override
            public void run() {
                ListenableFuture<HELLOPaygResponse> submit = commandExecutor.submit(new HELLORequestCommand(httpClient, encryptedRequest));
                Futures.addCallback(submit, new FutureCallback<HELLOPaygResponse>() {
                    @Override
                    public void onSuccess(HELLOPaygResponse result) {
                        // A reply marked INVALID exits without calling the verifier, and a reply
                        // that fails verification exits as well; neither case is retried.
                        if(result.getStatus() != ResponseStatus.INVALID && paygResponseVerifier.verifyResponse(result)) {
                            log.info("Registered at pay-as-you-go-server successfully");
                            connectedToPaygServer.set(true);
                            // HELLO always replaces the categories, unlike the other replies,
                            // which leave them alone when the list is null or empty.
                            priceCategoryService.replacePriceCategories(result.getPriceCategories());

                            if(result.getMaxPriceCategory().isPresent())
                            {
                                priceCategoryService.setMaxPriceCategory(result.getMaxPriceCategory().get());
                            }

                            // The job calls sendHeartbeatRequest rather than resending a fixed
                            // request, so each hourly firing reads the current category and
                            // respects the shutdown flag.
                            Date scheduledDate = heartbeatScheduler.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    sendHeartbeatRequest();
                                }
                            }, result.getHeartbeatDelay());
                            // The heartbeat delay is the number of seconds past each hour, e.g. 90
                            // means hh:01:30.
                            log.debug("Scheduled PAYG HEARTBEATs {} seconds after every hour. First HEARTBEAT is scheduled for {}", result.getHeartbeatDelay(), scheduledDate.toString());
                        }
                        else
                        {
                            exitHiveMQ();

                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        log.warn("Could not register at the PAYG server. Retrying in 5 Minutes");
                        log.debug("Original exception: ",t);
                        // The delay uses the MINUTES field, e.g. 5 minutes after a failed attempt.
                        executor.schedule(startHello(encryptedRequest, executor), 5L, MINUTES);
                    }
                });
            }
        };
    }

    private void exitHiveMQ() {
        log.error("The PAYG license is invalid. Exiting HiveMQ");
        // Ends the whole JVM, running shutdown hooks, with exit status 0 even though the license
        // was rejected.
        System.exit(0);
    }

    private Runnable startChangedRequest(final PRICECATEGORYCHANGEPaygRequest request) {
        return new Runnable() {
            @Override
            public void run() {
                // Unlike HELLO, encryption happens inside the task, so the plain request object
                // can be queued on failure and included in a later batch.
                byte[] encryptedRequest = encryptor.encryptRequest(request);
                ListenableFuture<CHANGEDPRICECATEGORYResponse> submit = commandExecutor.submit(new CHANGEDPRICECATEGORYRequestCommand(httpClient, encryptedRequest));
                Futures.addCallback(submit, new FutureCallback<CHANGEDPRICECATEGORYResponse>() {
                    @Override
                    public void onSuccess(CHANGEDPRICECATEGORYResponse result) {
                        if(result.getStatus() != ResponseStatus.INVALID && paygResponseVerifier.verifyResponse(result)) {
                            log.debug("Sent price category changed request to PAYG server successfully");
                            // A null or empty list leaves the current categories in place.
                            if(result.getPriceCategories() != null && !result.getPriceCategories().isEmpty())
                            {
                                priceCategoryService.replacePriceCategories(result.getPriceCategories());
                            }
                            if(result.getMaxPriceCategory().isPresent())
                            {
                                priceCategoryService.setMaxPriceCategory(result.getMaxPriceCategory().get());
                            }
                        }
                        else
                        {
                            exitHiveMQ();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        log.warn("Could not send price category changed request to PAYG server!");
                        log.debug("Original exception:", t);
                        // The failed request joins the shared queue, and batch starts a send loop
                        // only if none is running.
                        requests.add(request);
                        batch();
                    }
                });
            }
        };
    }

    private Runnable startHeartbeatRequest(final HEARTBEATPaygRequest request) {
        return new Runnable() {
            @Override
            public void run() {
                // The request was built when the send method was called; only encryption and
                // sending happen here.
                byte[] encryptedRequest = encryptor.encryptRequest(request);
                ListenableFuture<HEARTBEATResponse> heartbeatResponseListenableFuture = commandExecutor.submit(new HEARTBEATRequestCommand(httpClient, encryptedRequest));
                Futures.addCallback(heartbeatResponseListenableFuture, new FutureCallback<HEARTBEATResponse>() {
                    @Override
                    public void onSuccess(HEARTBEATResponse result) {
                        // The same rule as for HELLO applies: an INVALID or unverifiable reply
                        // ends the process.
                        if(result.getStatus() != ResponseStatus.INVALID && paygResponseVerifier.verifyResponse(result))
                        {
                            log.debug("Sent heartbeat request to PAYG server successfully");
                            if(result.getPriceCategories() != null && !result.getPriceCategories().isEmpty())
                            {
                                priceCategoryService.replacePriceCategories(result.getPriceCategories());
                            }
                            if(result.getMaxPriceCategory().isPresent())
                            {
                                priceCategoryService.setMaxPriceCategory(result.getMaxPriceCategory().get());
                            }
                        }
                        else
                        {
                            exitHiveMQ();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        log.warn("Could not send heartbeat request to PAYG server!");
                        log.debug("Original exception:", t);
                        // A failed heartbeat is not resent on its own; it waits in the queue for
                        // the next batch.
                        requests.add(request);
                        batch();
                    }
                });
            }
        };
    }

    private Runnable startBatchRequest(final BatchPaygRequest request) {
        return new Runnable() {
            @Override
            public void run() {
                byte[] encryptedRequest = encryptor.encryptRequest(request);
                ListenableFuture<BATCHResponse> submit = commandExecutor.submit(new BATCHRequestCommand(httpClient, encryptedRequest));
                Futures.addCallback(submit, new FutureCallback<BATCHResponse>() {
                    @Override
                    public void onSuccess(BATCHResponse result) {
                        // A batch rejected by the server also ends the process, and its queued
                        // entries are never removed.
                        if(result.getStatus() != ResponseStatus.INVALID && paygResponseVerifier.verifyResponse(result)) {
                            log.debug("Sent batched request to PAYG server successfully");
                            if(result.getPriceCategories() != null && !result.getPriceCategories().isEmpty())
                            {
                                priceCategoryService.replacePriceCategories(result.getPriceCategories());
                            }
                            if(result.getMaxPriceCategory().isPresent())
                            {
                                priceCategoryService.setMaxPriceCategory(result.getMaxPriceCategory().get());
                            }

                            // This removes as many entries from the head as the accepted batch
                            // reports. For example, if the batch held 3 and the queue now holds 5,
                            // then 3 are polled and 2 stay for the next round.
                            for (int i = 0; i < request.getBatched().size(); i++) {
                                requests.poll();
                            }

                            // The loop continues while failures keep arriving; the flag stays true
                            // until a reply finds the queue empty.
                            if(!requests.isEmpty()) {
                                log.debug("Since the last batched requests there are {} new requests queued", requests.size());
                                sendBatchedRequest();
                            }
                            else
                            {
                                // Clearing the flag lets the next failure start a new loop through
                                // batch.
                                sendBatched.set(false);
                            }
                        }
                        else
                        {
                            exitHiveMQ();

                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        log.warn("Failed to send a batched request to the PAYG server. Retrying in 1 minute");
                        // The flag stays true while waiting, so failures in the meantime only
                        // queue up, and the retry rebuilds the batch from the whole queue.
                        executor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                sendBatchedRequest();
                            }
                        }, 1, MINUTES);
                    }
                });
            }
        };
    }

    /**
     * BYE replies are neither status-checked nor verified, and a failed BYE is only logged at
     * debug level, with no retry.
     */
    private Runnable startByeRequest(final BYEPaygRequest request) {
        return new Runnable() {
            @Override
            public void run() {
                byte[] encryptedRequest = encryptor.encryptRequest(request);
                ListenableFuture<BYEResponse> submit = commandExecutor.submit(new BYERequestCommand(httpClient, encryptedRequest));
                Futures.addCallback(submit, new FutureCallback<BYEResponse>() {
                    @Override
                    public void onSuccess(BYEResponse result) {
                        log.info("Unregistered from the PAYG server successfully at {}", result.getTimestamp());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        log.debug("Could not send PAYG BYE request to PAYG server!");
                        log.debug("Original exception:", t);
                    }
                });
            }
        };
    }

    private void batch()
    {
        // getAndSet makes the check and the claim a single atomic step. If two failures arrive
        // together, only the first starts a batch, and the second request waits in the queue for
        // that loop.
        if(!sendBatched.getAndSet(true))
        {
            sendBatchedRequest();
        }
    }

}
