/*
 * Dispatches broker events to the plugin callbacks held in a callback registry, running each
 * callback as its own task and handing the caller one combined future per event. Each public
 * on-method looks up the callbacks of one type and submits one task per callback. Connect,
 * authentication, authorization, subscribe and restriction lookups go to a single-thread executor,
 * and every other event goes to a fixed-size pool. The task futures are joined with Guava's
 * allAsList. Every task times its callback with a stopwatch that, when plugin performance
 * monitoring is on, reports to a per-callback periodical JMX log kept in a shared concurrent map.
 * That map is filled in postConstruct, kept in step with the registry through a change listener,
 * and emptied in preDestroy, which also shuts both executors down.
 */
package com.fenletor.hivemq.callback;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.callback.events.OnConnectCallback;
import com.fenletor.hivemq.spi.callback.events.OnDisconnectCallback;
import com.fenletor.hivemq.spi.callback.events.OnPublishReceivedCallback;
import com.fenletor.hivemq.spi.callback.events.OnPublishSend;
import com.fenletor.hivemq.spi.callback.events.OnSubscribeCallback;
import com.fenletor.hivemq.spi.callback.events.OnUnsubscribeCallback;
import com.fenletor.hivemq.spi.callback.events.broker.OnStatisticsUpdate;
import com.fenletor.hivemq.spi.callback.exception.AuthenticationException;
import com.fenletor.hivemq.spi.callback.exception.InvalidSubscriptionException;
import com.fenletor.hivemq.spi.callback.exception.OnPublishReceivedException;
import com.fenletor.hivemq.spi.callback.exception.RefusedConnectionException;
import com.fenletor.hivemq.spi.callback.lowlevel.OnConnackSend;
import com.fenletor.hivemq.spi.callback.lowlevel.OnPingCallback;
import com.fenletor.hivemq.spi.callback.lowlevel.OnPubackReceived;
import com.fenletor.hivemq.spi.callback.lowlevel.OnPubackSend;
import com.fenletor.hivemq.spi.callback.lowlevel.OnPubcompReceived;
import com.fenletor.hivemq.spi.callback.lowlevel.OnPubcompSend;
import com.fenletor.hivemq.spi.callback.lowlevel.OnPubrecReceived;
import com.fenletor.hivemq.spi.callback.lowlevel.OnPubrecSend;
import com.fenletor.hivemq.spi.callback.lowlevel.OnPubrelReceived;
import com.fenletor.hivemq.spi.callback.lowlevel.OnPubrelSend;
import com.fenletor.hivemq.spi.callback.lowlevel.OnSubackSend;
import com.fenletor.hivemq.spi.callback.lowlevel.OnUnsubackSend;
import com.fenletor.hivemq.spi.callback.registry.CallbackRegistry;
import com.fenletor.hivemq.spi.callback.security.AfterLoginCallback;
import com.fenletor.hivemq.spi.callback.security.OnAuthenticationCallback;
import com.fenletor.hivemq.spi.callback.security.OnAuthorizationCallback;
import com.fenletor.hivemq.spi.callback.security.OnInsufficientPermissionDisconnect;
import com.fenletor.hivemq.spi.callback.security.RestrictionsAfterLoginCallback;
import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.PUBACK;
import com.fenletor.hivemq.spi.message.PUBCOMP;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.PUBREC;
import com.fenletor.hivemq.spi.message.PUBREL;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.message.SUBACK;
import com.fenletor.hivemq.spi.message.SUBSCRIBE;
import com.fenletor.hivemq.spi.message.UNSUBACK;
import com.fenletor.hivemq.spi.message.UNSUBSCRIBE;
import com.fenletor.hivemq.spi.security.ClientCredentialsData;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.spi.security.Restriction;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;
import com.fenletor.hivemq.spi.topic.MqttTopicPermission;
import com.ecyrd.speed4j.StopWatch;
import com.ecyrd.speed4j.StopWatchFactory;
import com.ecyrd.speed4j.log.PeriodicalLog;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-client state: each event method works only on its arguments, the registry's current
 * callbacks and the shared stopwatch-log map. One instance therefore serves events arriving from
 * many threads at once, which is why the map is a concurrent one.
 */
public class CallbackExecutor implements SubjectStorage {

    private static final Logger log = LoggerFactory.getLogger(CallbackExecutor.class);

    /**
     * Queried afresh on every event through getCallbacks, so callbacks added to or removed from
     * the registry take effect for the next event without any action in this class.
     */
    private final CallbackRegistry callbackRegistry;
    private final Configurations configurations;
    /**
     * Pool of a configured fixed size for events whose callbacks may run in parallel; with a size
     * of 4, at most four callback tasks run at once across all clients and the rest wait in the
     * pool's queue.
     */
    private final ListeningExecutorService asyncExecutor;
    /**
     * Single worker thread, so every task submitted here, from any client and any event type, runs
     * one at a time in submission order; a slow connect or authentication callback delays every
     * task queued behind it.
     */
    private final ListeningExecutorService syncExecutor;

    /**
     * Maps each registered callback instance to the periodical log its stopwatches report to.
     * Registry-change notifications write to it while callback tasks on both executors read from
     * it, hence the concurrent map.
     */
    private ConcurrentHashMap<Callback, PeriodicalLog> stopWatchLogs;


    /**
     * Reads the async pool size once; changing the configuration later does not resize the pool. A
     * configured size of zero or less makes Executors.newFixedThreadPool throw
     * IllegalArgumentException, so construction fails.
     */
    @Inject
    public CallbackExecutor(CallbackRegistry callbackRegistry, Configurations configurations) {
        this.callbackRegistry = callbackRegistry;
        this.configurations = configurations;

        int asyncThreadPoolSize = configurations.internal().getAsyncCallbackExecutorThreads();

        // listeningDecorator wraps the plain executors so submit returns ListenableFuture, which
        // Futures.allAsList needs to join the per-callback tasks.
        this.asyncExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(asyncThreadPoolSize));
        this.syncExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        this.stopWatchLogs = new ConcurrentHashMap<>();

    }

    /**
     * Runs once after injection, before any event should be dispatched, so the map has a log for
     * every callback known at startup.
     */
    @PostConstruct
    public void postConstruct() {
        // The listener is registered before the snapshot of callbacks is taken, so a callback
        // added in between is still caught. Registries of any other type get no listener, and
        // their map then only ever holds the callbacks present at this moment.
        if (callbackRegistry instanceof HiveMQCallbackRegistry) {
            ((HiveMQCallbackRegistry) callbackRegistry).addChangedListener(createRegistryChangedListener());
        }

        // A callback seen both by the listener and by this snapshot keeps just one entry, because
        // addCallbackStopwatchLogs uses putIfAbsent.
        final Set<Callback> callbacks = callbackRegistry.getAllCallbacks();

        addCallbackStopwatchLogs(callbacks);

    }

    /**
     * Shuts down every periodical log and both executors.
     */
    @PreDestroy
    public void preDestroy() {
        // Logs are shut down before the executors. ExecutorService.shutdown does not wait or
        // interrupt: tasks already queued still run, while any on-method called afterwards fails
        // at submit with RejectedExecutionException.
        clearCallbackStopwatchLogs();
        asyncExecutor.shutdown();
        syncExecutor.shutdown();
    }


    /**
     * Runs every OnConnectCallback on the single sync thread. A RefusedConnectionException from
     * any callback fails that task's future and so the combined one, with the exception as cause;
     * the other callbacks already queued are not withdrawn by this code and still run.
     */
    public ListenableFuture<List<Void>> onConnect(final CONNECT connect, final ClientData clientData) {
        final List<OnConnectCallback> callbacks = getCallbacks(OnConnectCallback.class);
        // Each submit yields a distinct future, so the set never merges entries, but the result
        // list follows the hash set's iteration order, not the registry's callback order.
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();


        // With no callbacks registered nothing is submitted, and allAsList of an empty collection
        // returns an already completed future holding an empty list.
        for (final OnConnectCallback callback : callbacks) {

            futures.add(syncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws RefusedConnectionException {
                    // If the callback throws, stop() is never reached, so that call is not timed;
                    // the exception leaves call() and becomes the failure of the task's future.
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onConnect(connect, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        // allAsList succeeds only when every task succeeds, and fails as soon as any one task
        // fails.
        return Futures.allAsList(futures);
    }

    /**
     * Returns one Boolean per OnAuthenticationCallback, each computed on the sync thread. This
     * method does not combine them, so what a mixed result means is left to the caller.
     */
    public ListenableFuture<List<Boolean>> onAuthenticationRequest(final ClientCredentialsData clientInfo) {
        final List<OnAuthenticationCallback> callbacks = getCallbacks(OnAuthenticationCallback.class);
        // Because the futures sit in a hash set, a value's position in the result list does not
        // show which callback produced it. With two callbacks answering true and false, the list
        // may read [true, false] or [false, true].
        final Set<ListenableFuture<Boolean>> futures = Sets.newHashSet();
        for (final OnAuthenticationCallback callback : callbacks) {

            futures.add(syncExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    // Any exception from checkCredentials fails the combined future instead of
                    // yielding a value for that callback.
                    final Boolean isAuthenticated = callback.checkCredentials(clientInfo);
                    stopWatch.stop();
                    return isAuthenticated;

                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Asks the registry directly, so the answer reflects the callbacks registered at this moment.
     * A caller can use it to skip onAuthorizationRequest, whose future would otherwise just
     * complete with an empty list.
     */
    public boolean isOnAuthorizationRequestAvailable() {
        return callbackRegistry.getCallbacks(OnAuthorizationCallback.class).size() > 0;
    }

    /**
     * Collects each OnAuthorizationCallback's permission list on the sync thread. The result is a
     * list of lists, one entry per callback in hash-set order, left unmerged for the caller.
     */
    public ListenableFuture<List<List<MqttTopicPermission>>> onAuthorizationRequest(final ClientData clientInfo) {
        final List<OnAuthorizationCallback> callbacks = getCallbacks(OnAuthorizationCallback.class);

        final Set<ListenableFuture<List<MqttTopicPermission>>> futures = Sets.newHashSet();
        for (final OnAuthorizationCallback callback : callbacks) {
            futures.add(syncExecutor.submit(new Callable<List<MqttTopicPermission>>() {
                @Override
                public List<MqttTopicPermission> call() throws Exception {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    final List<MqttTopicPermission> permissionList = callback.getPermissionsForClient(clientInfo);
                    stopWatch.stop();
                    return permissionList;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Runs disconnect callbacks on the async pool, so several of them may run concurrently with
     * each other and with other events' callbacks; abruptAbort is passed through unchanged.
     */
    public ListenableFuture<List<Void>> onDisconnect(final ClientData clientData, final boolean abruptAbort) {

        final List<OnDisconnectCallback> callbacks = getCallbacks(OnDisconnectCallback.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();

        for (final OnDisconnectCallback callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onDisconnect(clientData, abruptAbort);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }


    /**
     * Publish callbacks run on the async pool and may overlap. An OnPublishReceivedException from
     * any one fails the combined future, and a caller waiting on it sees that exception as the
     * cause.
     */
    public ListenableFuture<List<Void>> onPublishReceived(final PUBLISH message, final ClientData clientData) {

        final List<OnPublishReceivedCallback> callbacks = getCallbacks(OnPublishReceivedCallback.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();

        for (final OnPublishReceivedCallback callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws OnPublishReceivedException {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPublishReceived(message, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Both insufficient-permission methods use the same OnInsufficientPermissionDisconnect
     * callbacks and differ only in which method they invoke: onPublishDisconnect here,
     * onSubscribeDisconnect in the next method.
     */
    public ListenableFuture<List<Void>> onInsufficientPublishPermissionDisconnect(final ClientData clientData, final String topic, final QoS qoS) {
        final List<OnInsufficientPermissionDisconnect> callbacks = getCallbacks(OnInsufficientPermissionDisconnect.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();

        for (final OnInsufficientPermissionDisconnect callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws OnPublishReceivedException {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPublishDisconnect(clientData, topic, qoS);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    public ListenableFuture<List<Void>> onInsufficientSubscribePermissionDisconnect(final ClientData clientData, final String topic, final QoS qoS) {
        final List<OnInsufficientPermissionDisconnect> callbacks = getCallbacks(OnInsufficientPermissionDisconnect.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();

        for (final OnInsufficientPermissionDisconnect callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws OnPublishReceivedException {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onSubscribeDisconnect(clientData, topic, qoS);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Hands the same statistics object to every OnStatisticsUpdate callback on the async pool, so
     * several callbacks may read it at the same time.
     */
    public ListenableFuture<List<Void>> onStatisticsUpdate(final HiveMQStatistics statistics) {
        final List<OnStatisticsUpdate> callbacks = getCallbacks(OnStatisticsUpdate.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();

        // The count logged is the number of callbacks fetched for this event, taken before any
        // task is submitted.
        log.trace("Calling {} statistics callbacks", callbacks.size());


        for (final OnStatisticsUpdate callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onStatisticsUpdate(statistics);
                    stopWatch.stop();
                    return null;
                }
            }));
        }


        return Futures.allAsList(futures);
    }

    /**
     * Unsubscribe callbacks go to the async pool, unlike subscribe callbacks, which run on the
     * sync thread. call() declares no checked exception, so only unchecked ones can fail this
     * future.
     */
    public ListenableFuture<List<Void>> onUnsubscribe(final UNSUBSCRIBE message, final ClientData clientData) {
        final List<OnUnsubscribeCallback> callbacks = getCallbacks(OnUnsubscribeCallback.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();

        log.trace("Calling {} unsubscribe callbacks", callbacks.size());

        for (final OnUnsubscribeCallback callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onUnsubscribe(message, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);

    }

    /**
     * Runs on the single sync thread, so subscribe callbacks are serialized with connect,
     * authentication, authorization and restriction callbacks. An InvalidSubscriptionException
     * from any callback fails the combined future.
     */
    public ListenableFuture<List<Void>> onSubscribe(final SUBSCRIBE message, final ClientData clientData) {

        final List<OnSubscribeCallback> callbacks = getCallbacks(OnSubscribeCallback.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();

        log.trace("Calling {} subscribe callbacks", callbacks.size());

        for (final OnSubscribeCallback callback : callbacks) {
            futures.add(syncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws InvalidSubscriptionException {

                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onSubscribe(message, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);

    }

    /**
     * Uses the same AfterLoginCallback list as onAfterFailedLogin. Each callback gets
     * afterSuccessfulLogin here and afterFailedLogin there, both on the async pool.
     */
    public ListenableFuture<List<Void>> onAfterLoginSuccess(final ClientData clientData) {

        final List<AfterLoginCallback> callbacks = getCallbacks(AfterLoginCallback.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();

        log.trace("Calling {} after successful login callbacks", callbacks.size());

        for (final AfterLoginCallback callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.afterSuccessfulLogin(clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * The authentication exception is handed to the callbacks as data and is not thrown here, so
     * the combined future fails only if a callback itself throws.
     */
    public ListenableFuture<List<Void>> onAfterFailedLogin(final AuthenticationException authenticationException, final ClientData clientData) {

        final List<AfterLoginCallback> callbacks = getCallbacks(AfterLoginCallback.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();

        log.trace("Calling {} after failed login callbacks", callbacks.size());

        for (final AfterLoginCallback callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.afterFailedLogin(authenticationException, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Gathers each RestrictionsAfterLoginCallback's restriction set on the sync thread. The sets
     * are returned per callback, not merged, so two callbacks returning overlapping sets give two
     * separate entries.
     */
    public ListenableFuture<List<Set<Restriction>>> onGetRestrictions(final ClientData clientData) {

        final List<RestrictionsAfterLoginCallback> callbacks = getCallbacks(RestrictionsAfterLoginCallback.class);
        final Set<ListenableFuture<Set<Restriction>>> futures = Sets.newHashSet();

        log.trace("Calling {} after failed login callbacks", callbacks.size());

        for (final RestrictionsAfterLoginCallback callback : callbacks) {
            futures.add(syncExecutor.submit(new Callable<Set<Restriction>>() {
                @Override
                public Set<Restriction> call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    final Set<Restriction> restrictions = callback.getRestrictions(clientData);
                    stopWatch.stop();
                    return restrictions;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * The lowlevel events from here to the end (ping, CONNACK, the QoS acknowledgement messages,
     * PUBLISH send, SUBACK and UNSUBACK) all run their callbacks on the async pool. Their Void
     * lists only signal completion or failure.
     */
    public ListenableFuture<List<Void>> onPing(final ClientData clientData) {
        final List<OnPingCallback> callbacks = getCallbacks(OnPingCallback.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on ping req received callbacks", callbacks.size());

        for (final OnPingCallback callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPingReceived(clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Every OnConnackSend callback receives the same CONNACK reference and may run concurrently
     * with the others on the pool.
     */
    public ListenableFuture<List<Void>> onConnackSend(final CONNACK connack, final ClientData clientData) {
        final List<OnConnackSend> callbacks = getCallbacks(OnConnackSend.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on connack send callbacks", callbacks.size());

        for (final OnConnackSend callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onConnackSend(connack, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Received and sent acknowledgements use separate callback types: OnPubackReceived here,
     * OnPubackSend in onPubackSend further down.
     */
    public ListenableFuture<List<Void>> onPubackReceived(final PUBACK puback, final ClientData clientData) {
        final List<OnPubackReceived> callbacks = getCallbacks(OnPubackReceived.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on puback received callbacks", callbacks.size());

        for (final OnPubackReceived callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPubackReceived(puback, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    public ListenableFuture<List<Void>> onPubrecReceived(final PUBREC pubrec, final ClientData clientData) {
        final List<OnPubrecReceived> callbacks = getCallbacks(OnPubrecReceived.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on pubrec received callbacks", callbacks.size());

        for (final OnPubrecReceived callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPubrecReceived(pubrec, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Same pattern as the other received-acknowledgement methods, dispatching the PUBREL to each
     * OnPubrelReceived callback on the async pool.
     */
    public ListenableFuture<List<Void>> onPubrelReceived(final PUBREL pubrel, final ClientData clientData) {
        final List<OnPubrelReceived> callbacks = getCallbacks(OnPubrelReceived.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on pubrel received callbacks", callbacks.size());

        for (final OnPubrelReceived callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPubrelReceived(pubrel, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    public ListenableFuture<List<Void>> onPubcompReceived(final PUBCOMP pubcomp, final ClientData clientData) {
        final List<OnPubcompReceived> callbacks = getCallbacks(OnPubcompReceived.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on pubcomp received callbacks", callbacks.size());

        for (final OnPubcompReceived callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPubcompReceived(pubcomp, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * The send-side methods from here on mirror the received ones, taking each message type's
     * callbacks from its own registry entry.
     */
    public ListenableFuture<List<Void>> onPubackSend(final PUBACK puback, final ClientData clientData) {
        final List<OnPubackSend> callbacks = getCallbacks(OnPubackSend.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on puback send callbacks", callbacks.size());

        for (final OnPubackSend callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPubackSend(puback, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    public ListenableFuture<List<Void>> onPubrecSend(final PUBREC pubrec, final ClientData clientData) {
        final List<OnPubrecSend> callbacks = getCallbacks(OnPubrecSend.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on pubrec send callbacks", callbacks.size());

        for (final OnPubrecSend callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPubrecSend(pubrec, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    public ListenableFuture<List<Void>> onPubrelSend(final PUBREL pubrel, final ClientData clientData) {
        final List<OnPubrelSend> callbacks = getCallbacks(OnPubrelSend.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on pubrel send callbacks", callbacks.size());

        for (final OnPubrelSend callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPubrelSend(pubrel, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    public ListenableFuture<List<Void>> onPubcompSend(final PUBCOMP pubcomp, final ClientData clientData) {
        final List<OnPubcompSend> callbacks = getCallbacks(OnPubcompSend.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on pubcomp send callbacks", callbacks.size());

        for (final OnPubcompSend callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPubcompSend(pubcomp, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Outgoing PUBLISH messages reach OnPublishSend callbacks here, separately from the
     * OnPublishReceivedCallback set used for incoming ones.
     */
    public ListenableFuture<List<Void>> onPublishSend(final PUBLISH publish, final ClientData clientData) {
        final List<OnPublishSend> callbacks = getCallbacks(OnPublishSend.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on pubcomp send callbacks", callbacks.size());

        for (final OnPublishSend callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onPublishSend(publish, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    public ListenableFuture<List<Void>> onSubackSend(final SUBACK suback, final ClientData clientData) {
        final List<OnSubackSend> callbacks = getCallbacks(OnSubackSend.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on suback send callbacks", callbacks.size());

        for (final OnSubackSend callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onSubackSend(suback, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * The last event method; like the others, its combined future is already complete with an
     * empty list when no callback of this type is registered.
     */
    public ListenableFuture<List<Void>> onUnsubackSend(final UNSUBACK unsuback, final ClientData clientData) {
        final List<OnUnsubackSend> callbacks = getCallbacks(OnUnsubackSend.class);
        final Set<ListenableFuture<Void>> futures = Sets.newHashSet();
        log.trace("Calling {} on unsuback send callbacks", callbacks.size());

        for (final OnUnsubackSend callback : callbacks) {
            futures.add(asyncExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    final StopWatch stopWatch = getStopWatchForCallback(callback).start();
                    callback.onUnsubackSend(unsuback, clientData);
                    stopWatch.stop();
                    return null;
                }
            }));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Delegates to the registry on every call with no caching in this class, so each event sees
     * the callbacks registered at that moment.
     */
    private <T extends Callback> List<T> getCallbacks(Class<T> clazz) {
        return callbackRegistry.getCallbacks(clazz);
    }


    /**
     * The monitoring flag is read each time this runs, so the choice between a real and a no-op
     * stopwatch is made per callback invocation.
     */
    private StopWatch getStopWatchForCallback(Callback callback) {
        if (configurations.monitoring().getPluginPerformanceMonitoring()) {
            // The log comes from the map filled by postConstruct and the registry listener; the
            // factory's stopwatch tagged "callback" reports its timings to that log.
            PeriodicalLog plog = stopWatchLogs.get(callback);
            return StopWatchFactory.getInstance(plog).getStopWatch("callback");
        }
        // With monitoring off, the tasks still call start and stop on the stopwatch they get back,
        // so their code needs no branch.
        return FakeStopWatch.getInstance();

    }

    /**
     * putIfAbsent keeps any log already stored for a callback, so a callback reported twice still
     * has exactly one map entry.
     */
    private void addCallbackStopwatchLogs(Collection<Callback> callbacks) {
        log.debug("Starting {} Plugin performance loggers", callbacks.size());
        for (Callback callback : callbacks) {
            stopWatchLogs.putIfAbsent(callback, createPeriodicalLog(callback));
        }
    }


    /**
     * Removes and shuts down the log of each removed callback. A callback with no entry, for
     * example one whose log was already dropped by an earlier CLEARED event, is only warned about.
     */
    private void removeCallbackStopwatchLogs(Collection<Callback> callbacks) {
        log.debug("Shutting down {} Plugin performance loggers", callbacks.size());
        for (Callback callback : callbacks) {
            PeriodicalLog pLog = stopWatchLogs.remove(callback);
            if (pLog != null) {
                pLog.shutdown();
            } else {
                log.warn("No Stopwatch Log for callback {} found and thus it cannot be shutdown", callback);
            }

        }
    }


    /**
     * Runs both from preDestroy and on a CLEARED registry event. Every log is shut down before the
     * map is emptied, so no running log is left without a reference.
     */
    private void clearCallbackStopwatchLogs() {
        log.debug("Shutting down all Plugin performance loggers");

        for (PeriodicalLog periodicalLog : stopWatchLogs.values()) {
            log.trace("Shutting down JMX Performance Logger {}", periodicalLog);
            periodicalLog.shutdown();
        }
        stopWatchLogs.clear();
    }


    /**
     * Translates registry events into map updates: ADDED creates logs, REMOVED shuts down the
     * listed ones and CLEARED shuts down all of them; any other event type is ignored.
     */
    private CallbackRegistryChangedListener createRegistryChangedListener() {
        return new CallbackRegistryChangedListener() {
            @Override
            public void notify(CallbackRegistryChangedEvent event) {

                if (event.getType() == CallbackRegistryChangedEvent.Type.ADDED) {
                    addCallbackStopwatchLogs(event.changedCallbacks());
                } else if (event.getType() == CallbackRegistryChangedEvent.Type.REMOVED) {
                    removeCallbackStopwatchLogs(event.changedCallbacks());
                } else if (event.getType() == CallbackRegistryChangedEvent.Type.CLEARED) {
                    clearCallbackStopwatchLogs();
                }

            }
        };
    }


    /**
     * Creates one JMX-only periodical log per callback, grouped under the JMX name "callback" and
     * named after the callback's class. Two instances of one class therefore get logs with the
     * same name while remaining separate map entries. setPeriod(5) sets how often the log reports.
     */
    private PeriodicalLog createPeriodicalLog(Callback callback) {
        final PeriodicalLog periodicalLog = new PeriodicalLog();
        periodicalLog.setJmx("callback");
        periodicalLog.setPeriod(5);
        periodicalLog.setName(callback.getClass().getName());
        periodicalLog.setMode(PeriodicalLog.Mode.JMX_ONLY);
        return periodicalLog;
    }
}
