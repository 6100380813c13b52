/*
 * Manages bridges on top of a BridgeServiceManager registry that maps each Bridge to the
 * BridgeService running it. Adding a bridge builds a client for it through the factory and wraps
 * that client in a service sharing this class's timer, topic matcher and configurations. Starting
 * registers an unknown bridge before asking the registry to start it. Stopping, state queries and
 * removal look the service up by Bridge, and give a failed future, an absent Optional or a warning
 * when none is registered.
 */
package com.fenletor.hivemq.services;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.communication.bridge.client.BridgeClient;
import com.fenletor.hivemq.communication.bridge.ioc.factories.BridgeClientFactory;
import com.fenletor.hivemq.communication.bridge.service.BridgeService;
import com.fenletor.hivemq.communication.bridge.service.BridgeServiceImpl;
import com.fenletor.hivemq.communication.bridge.service.BridgeServiceManager;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.State;
import com.fenletor.hivemq.spi.exceptions.BridgeException;
import com.fenletor.hivemq.spi.services.BridgeManagerService;
import com.fenletor.hivemq.spi.topic.TopicMatcher;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeManagerServiceImpl implements BridgeManagerService {

    /**
     * Registry of bridge services keyed by Bridge; every lookup in this class goes through
     * getRegistryContents.
     */
    private final BridgeServiceManager delegate;

    private final BridgeClientFactory bridgeClientFactory;

    private final Timer timer;

    private final TopicMatcher topicMatcher;

    private final Configurations configurations;

    private static Logger log = LoggerFactory.getLogger(BridgeManagerServiceImpl.class);

    @Inject
    BridgeManagerServiceImpl(BridgeServiceManager serviceManager, BridgeClientFactory bridgeClientFactory,
                             Timer timer, TopicMatcher topicMatcher, Configurations configurations) {
        this.delegate = serviceManager;
        this.bridgeClientFactory = bridgeClientFactory;
        this.timer = timer;
        this.topicMatcher = topicMatcher;
        this.configurations = configurations;
    }

    @Override
    public void addBridge(Bridge bridge) {
        // The service is only registered here, not started; startBridge does the starting.
        final BridgeClient bridgeClient = bridgeClientFactory.create(bridge);
        final BridgeServiceImpl bridgeService = new BridgeServiceImpl(
                bridgeClient,
                timer,
                topicMatcher,
                configurations
        );
        delegate.add(bridgeService);
        log.info("Added Bridge {}", bridge.getConnectionName());
    }

    @Override
    public void removeBridge(Bridge bridge) {
        final BridgeService bridgeService = delegate.getRegistryContents().get(bridge);
        if (bridgeService != null) {
            // Stop the service if it is running
            if (bridgeService.getState() == State.RUNNING){
                bridgeService.stop();
            }
            delegate.removeBridge(bridgeService);
            log.info("Removing Bridge {}",bridge.getConnectionName());
        } else {
            log.warn("Could not remove bridge {} because it doesn't exist",bridge.getConnectionName());
        }

    }

    @Override
    public ListenableFuture<Void> startBridge(final Bridge bridge) {
        final Map<Bridge, BridgeService> registryContents = delegate.getRegistryContents();
        // A null bridge is rejected with an already failed future instead of a thrown exception.
        if (bridge == null){
            return Futures.immediateFailedFuture(new BridgeException("Bridge must not be null"));
        } else if (!registryContents.containsKey(bridge)){
            // An unknown bridge is added first, so calling startBridge on a fresh Bridge both
            // registers and starts it.
            addBridge(bridge);
        }
        log.info("Starting Bridge {}",bridge.getConnectionName());
        return delegate.start(registryContents.get(bridge));
    }

    @Override
    public ListenableFuture<Void> stopBridge(final Bridge bridge) {
        final BridgeService bridgeService = delegate.getRegistryContents().get(bridge);
        // An unknown bridge fails the returned future with a BridgeException naming the
        // connection, rather than throwing.
        if (bridgeService == null){
            return Futures.immediateFailedFuture(new BridgeException("Bridge " + bridge.getConnectionName() + " does not exist"));
        }
        log.info("Stopping bridge {}",bridge.getConnectionName());
        // Returns the asynchronous stop future without waiting, and, unlike removeBridge, does not
        // take the service out of the registry.
        return bridgeService.stopAsync();
    }

    @Override
    public Collection<Bridge> listBridges() {
        // Read-only wrapper around the registry's key set; callers cannot add or remove bridges
        // through it.
        return Collections.unmodifiableCollection(delegate.getRegistryContents().keySet());
    }

    @Override
    public ListenableFuture<List<Void>> stopAllBridges() {
        final List<ListenableFuture<Void>> futures = Lists.newArrayList();
        for (BridgeService bridgeService : delegate.getRegistryContents().values()){
            futures.add(bridgeService.stopAsync());
        }
        // allAsList succeeds, with results in registry iteration order, only when every stop
        // succeeds, and fails once any one fails; with no bridges it completes at once with an
        // empty list.
        return Futures.allAsList(futures);
    }

    @Override
    public Optional<State> getBridgeState(final Bridge bridge) {
        final BridgeService bridgeService = delegate.getRegistryContents().get(bridge);
        // Absent means the bridge is not registered, which is not the same as a registered bridge
        // in a stopped state.
        return bridgeService == null ? Optional.<State>absent() : Optional.of(bridgeService.getState());
    }
}
