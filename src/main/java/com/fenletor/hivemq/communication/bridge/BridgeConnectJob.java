/*
 * Runnable that, when run, builds one bridge service per configured bridge and then asks the
 * manager to start them. For each bridge, the injected factory creates a client. The client is
 * wrapped into a BridgeServiceImpl together with the shared timer, topic matcher and
 * configurations, and the service is registered with the manager. Starting happens once for the
 * whole manager, after every service has been added, and is limited to the AUTOMATIC and ONCE
 * start types.
 */
package com.fenletor.hivemq.communication.bridge;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.communication.bridge.client.BridgeClient;
import com.fenletor.hivemq.communication.bridge.config.BridgeConfig;
import com.fenletor.hivemq.communication.bridge.ioc.factories.BridgeClientFactory;
import com.fenletor.hivemq.communication.bridge.service.BridgeServiceImpl;
import com.fenletor.hivemq.communication.bridge.service.BridgeServiceManager;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.StartType;
import com.fenletor.hivemq.spi.topic.TopicMatcher;
import com.google.common.annotations.VisibleForTesting;

import javax.inject.Inject;

import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for starting the configured bridges.
 * A disconnect will not be executed in this class.
 */
public class BridgeConnectJob implements Runnable {

    private static Logger log = LoggerFactory.getLogger(BridgeConnectJob.class);

    private final BridgeConfig bridgeConfig;
    private final BridgeServiceManager bridgeServiceManager;
    private final Timer timer;
    private final TopicMatcher topicMatcher;
    private final Configurations configurations;
    private final BridgeClientFactory bridgeClientFactory;

    @Inject
    public BridgeConnectJob(BridgeClientFactory bridgeClientFactory, BridgeConfig bridgeConfig, BridgeServiceManager bridgeServiceManager,
                            Timer timer, TopicMatcher topicMatcher, Configurations configurations) {
        this.bridgeClientFactory = bridgeClientFactory;
        this.bridgeConfig = bridgeConfig;
        this.bridgeServiceManager = bridgeServiceManager;
        this.timer = timer;
        this.topicMatcher = topicMatcher;
        this.configurations = configurations;
    }

    /**
     * Creates a bridge service for each bridge in the bridge configuration and starts
     * the services with an automatic or once start type
     */
    @Override
    public void run() {
        // With an empty bridge list, no client or service is created and the manager is not asked
        // to start anything; only a debug line is written.
        if(bridgeConfig.getBridges().size() > 0){
            startBridges();
        }
        else{
            log.debug("No bridges configured");
        }
    }

    private void startBridges() {
        for (Bridge bridge : bridgeConfig.getBridges()) {
            BridgeClient bridgeClient = bridgeClientFactory.create(bridge);
            BridgeServiceImpl bridgeService = createBridgeImpl(bridgeClient);
            bridgeServiceManager.add(bridgeService);
        }
        // This runs after the loop, so every new service is registered before the manager is asked
        // to start those of type AUTOMATIC or ONCE.
        bridgeServiceManager.startAll(StartType.AUTOMATIC, StartType.ONCE);
    }

    /**
     * This is kept package-visible and separate so tests can replace how a service is built. Every
     * service built here shares this job's timer, topic matcher and configurations.
     */
    @VisibleForTesting
    BridgeServiceImpl createBridgeImpl(BridgeClient bridgeClient) {
        return new BridgeServiceImpl(bridgeClient, timer, topicMatcher, configurations);
    }
}
