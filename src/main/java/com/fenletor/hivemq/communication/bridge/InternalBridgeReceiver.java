/*
 * Takes a PUBLISH that arrived through an internal bridge and runs the on-publish-received
 * callbacks for it. Only when the callback future succeeds is the message delivered to each client
 * subscribed to its topic. Delivery happens in a future callback, so receivePublish may return
 * before any message is sent.
 */
package com.fenletor.hivemq.communication.bridge;

import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.spi.callback.exception.OnPublishReceivedException;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.util.PublishDispatcherImpl;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalBridgeReceiver {

    private static Logger log = LoggerFactory.getLogger(InternalBridgeReceiver.class);

    private final PublishDispatcherImpl publishDispatcher;
    private final CallbackExecutor callbackExecutor;

    @Inject
    public InternalBridgeReceiver(PublishDispatcherImpl publishDispatcher, CallbackExecutor callbackExecutor) {
        this.publishDispatcher = publishDispatcher;
        this.callbackExecutor = callbackExecutor;
    }

    public void receivePublish(final PUBLISH publish, ClientData clientData){
        // The timestamp is taken before the callbacks run, so every subscriber's delivery carries
        // the time of receipt rather than the time the callbacks finished.
        final long timestamp = System.currentTimeMillis();
        ListenableFuture<List<Void>> listListenableFuture = callbackExecutor.onPublishReceived(publish, clientData);
        // sameThreadExecutor runs the callback on the thread that completes the future, or
        // immediately on this thread if the future is already done.
        Futures.addCallback(listListenableFuture, new FutureCallback<List<Void>>() {
            @Override
            public void onSuccess(List<Void> result) {
                // Each pair's left String and right QoS are passed as the target client and QoS,
                // so the message goes out separately to every subscriber. An empty set results in
                // no delivery.
                Set<Pair<String, QoS>> subscribedClients = publishDispatcher.findSubscribedClients(publish.getTopic());
                for (Pair<String, QoS> subscribedClient : subscribedClients) {
                    publishDispatcher.publishMessageToSingleClient(publish, subscribedClient.getLeft(), subscribedClient.getRight(), timestamp);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // An OnPublishReceivedException is treated as a callback refusing the message and
                // is logged only at debug level; anything else is logged as an error. In both
                // cases the message is not delivered.
                if(t instanceof OnPublishReceivedException){
                    log.debug("An Exception occurred in an OnPublishReceivedCallback from an internal bridge. " +
                            "Message will not be forwarded", t);
                }
                else{
                    log.error("An error occurred in a callback after receiving a PUBLISH " +
                            "message from an internal bridge. ", t);
                }
            }
        }, MoreExecutors.sameThreadExecutor());
    }
}
