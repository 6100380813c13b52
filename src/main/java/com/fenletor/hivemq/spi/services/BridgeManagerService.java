/*
 * Interface for managing bridges: adding and removing them, starting and stopping them
 * asynchronously through Guava ListenableFuture results, listing the known bridges, and reading
 * one bridge's state as a Guava Optional.
 */
package com.fenletor.hivemq.spi.services;

import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.State;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.Collection;
import java.util.List;

/**
 * Adds, removes, starts and stops bridges.
 */
public interface BridgeManagerService {

    void addBridge(Bridge bridge);

    void removeBridge(Bridge bridge);

    ListenableFuture<Void> startBridge(Bridge bridge);

    ListenableFuture<Void> stopBridge(Bridge bridge);

    Collection<Bridge> listBridges();

    ListenableFuture<List<Void>> stopAllBridges();

    Optional<State> getBridgeState(Bridge bridge);
}
