/*
 * Gathers the eleven configuration sections into one injectable object. The injector builds each
 * section and passes it to the constructor. Each accessor then returns that same stored instance,
 * so all callers share one copy of every section's settings.
 */
package com.fenletor.hivemq.common.configuration;

import javax.inject.Inject;

/**
 * The configurations of HiveMQ
 */
public class Configurations {

    private final Global globalConfig;
    private final SSL sslConfig;
    private final Meta metaConfig;
    private final Throttling throttlingConfig;
    private final Internal internalConfig;
    private final Monitoring monitoringConfig;
    private final Websockets websocketsConfig;
    private final Plugin pluginConfig;
    private final Bridge bridgeConfig;
    private final MQTT mqttConfig;
    private final PAYG paygConfig;

    /**
     * Package-private, so code outside this package gets the object through injection rather than
     * new; every argument is stored as given, without a null check.
     */
    @Inject
    Configurations(Global global, SSL ssl, Meta meta, Throttling throttling, Internal internal, Monitoring monitoring, Websockets websockets, Plugin plugin, Bridge bridge, MQTT mqtt, PAYG payg) {
        this.globalConfig = global;
        this.sslConfig = ssl;
        this.metaConfig = meta;
        this.throttlingConfig = throttling;
        this.internalConfig = internal;
        this.monitoringConfig = monitoring;
        this.websocketsConfig = websockets;
        this.pluginConfig = plugin;
        this.bridgeConfig = bridge;
        this.mqttConfig = mqtt;
        this.paygConfig = payg;
    }

    /**
     * Accessor names drop the Config suffix of the fields, so the Bridge section is reached as
     * configurations.bridge() and the Global section as configurations.global().
     */
    public Global global() {
        return globalConfig;
    }

    public SSL ssl() {
        return sslConfig;
    }

    public Meta meta() {
        return metaConfig;
    }

    public Throttling throttling() {
        return throttlingConfig;
    }

    public Internal internal() {
        return internalConfig;
    }

    public Monitoring monitoring() {
        return monitoringConfig;
    }

    public Websockets websockets() {
        return websocketsConfig;
    }

    public Plugin plugin() {
        return pluginConfig;
    }

    public Bridge bridge() {
        return bridgeConfig;
    }

    public MQTT mqtt() {
        return mqttConfig;
    }

    public PAYG payg() {
        return paygConfig;
    }
}
