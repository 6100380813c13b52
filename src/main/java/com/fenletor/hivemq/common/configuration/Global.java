/*
 * Defines the broker-wide settings: the bind address and port, message retry, in-flight and queue
 * limits, statistics and $SYS timing, resource logging, client ID length, clustering and update
 * checks. Governator copies each named property over the field default. The javax.validation
 * annotations on the fields state the allowed ranges, and the getters only return the stored
 * values.
 */
package com.fenletor.hivemq.common.configuration;

import com.netflix.governator.annotations.Configuration;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public class Global {

    Global(){}

    @Configuration(value = "global.ipAddress", documentation = "The IP address on which HiveMQ will be bound")
    private String ipAddress = "0.0.0.0";

    /**
     * The bounds admit only valid TCP ports, 1 to 65535, so 0 is excluded; 1883 is the standard
     * unencrypted MQTT port.
     */
    @Configuration(value = "global.port", documentation = "The port on which HiveMQ will listen")
    @Min(1)
    @Max(65535)
    private int port = 1883;

    /**
     * The minimum of 1 means a QoS 1 or 2 message is never resent without a pause; with the
     * default, an unacknowledged message waits 10 seconds before it is resent.
     */
    @Configuration(value = "global.retryInterval", documentation = "Time in seconds to wait before resending an outgoing QoS=1 or QoS=2 message")
    @Min(1)
    private int retryInterval = 10;

    /**
     * With ignoreTypeMismatch, a value of the wrong type is skipped and the default of false is
     * kept.
     */
    @Configuration(value = "measureResourceConsumption.enabled", documentation = "Enables the resource consumption logging", ignoreTypeMismatch = true)
    private boolean measureResourcesConsumption = false;

    /**
     * The value is read as a long number of seconds; the default of 60 puts one minute between log
     * entries.
     */
    @Configuration(value = "measureResourceConsumption.interval", documentation = "Time in seconds between logging of the resource consumption")
    @Min(1)
    private long resourcesConsumptionInterval = 60;

    @Configuration(value = "sys.enabled", documentation = "If the $SYS tree should be available or not. Use true if you want to enable statistics", ignoreTypeMismatch = true)
    private boolean sysEnabled = true;

    /**
     * This flag is kept separate from sysEnabled, although its documentation text ties the two:
     * turning statistics off disables $SYS as well.
     */
    @Configuration(value = "statistics.enabled", documentation = "If statistics should be enabled or not. If you disable statistics, the $SYS topic is also disabled.", ignoreTypeMismatch = true)
    private boolean statisticsEnabled = true;

    @Configuration(value = "statistics.callbackInterval", documentation = "Interval in seconds for the statistics callback. Used for the callback of plugins which are interested in HiveMQ statistics.")
    @Min(1)
    private long statisticsCallbackInterval = 60;

    @Configuration(value = "sys.interval", documentation = "Time in seconds between publishes of the $SYS tree")
    @Min(1)
    private long sysInterval = 60;

    /**
     * The defaults follow the advice in the documentation text, since 30 is below both sysInterval
     * (60) and statisticsCallbackInterval (60); this is the only one of the three intervals held
     * as an int rather than a long.
     */
    @Configuration(value = "statistics.updateInterval", documentation = "Interval in seconds for updating statistics internally. Too low intervals could result in performance loss. It is recommended, that the statistics_update_interval is smaller than the sys_interval and the statistics_callback_interval")
    @Min(1)
    private int internalStatisticsUpdateInterval = 30;

    /**
     * The range is 0 to 65535, and 0 means no limit; a value of 1 allows only one QoS 1 or 2
     * message in flight at a time, which is what keeps delivery in order.
     */
    @Configuration(value = "messages.maxInflight", documentation = "The maximum number of QoS 1 or 2 messages that can be in the process of being transmitted simultaneously. This includes messages currently going through handshakes and messages that are being retried." +
         "Set to 0 for no maximum. If set to 1, this will guarantee in-order delivery of messages for QoS1 und QoS2.")
    @Min(0)
    @Max(65535)
    private int maxInflightMessages = 20;

    @Configuration(value = "messages.maxQueued", documentation = "The maximum number of queued (QoS 1 + 2) messages per client. When messages can't be processed because the maximum numbers of in-flight messages are processed right now, the messages will be queued for later processing." +
         "If the number of maxQueued messages is reached, all new incoming messages to deliver will be discarded for the client." +
         "Set to 0 if you don't want messages to get discarded.")
    @Min(0)
    @Max(Integer.MAX_VALUE)
    private int maxQueuedMessages = 1000;

    /**
     * The default sits at the upper bound of 65535, far above the limit of 23 in MQTT 3.1.
     */
    @Configuration(value = "global.maxClientIdLength", documentation = "The maximum length of client ID. The MQTT v3.1 spec defines a limit of 23. Since there is no real reason for that artificial limit, HiveMQ sets the default limit to 65535", ignoreTypeMismatch = true)
    @Min(1)
    @Max(65535)
    private int maxClientIdLength = 65535;

    /**
     * Unlike every other boolean flag in this class, this one has neither ignoreTypeMismatch nor
     * documentation text.
     */
    @Configuration(value = "cluster.enabled")
    private boolean clusterEnabled = false;

    @Configuration(value = "global.checkForUpdates", documentation = "If enabled, HiveMQ checks if a new HiveMQ version is available once a day", ignoreTypeMismatch = true)
    private boolean checkForUpdates = true;

    /**
     * The port must be given: the client connects to the URI's host and port.
     */
    @Configuration(value = "global.updateServerUri", documentation = "The URI of the update server HiveMQ asks for new versions, including its port", ignoreTypeMismatch = true)
    private String updateServerUri = "http://127.0.0.1:18080/update";

    public int getPort() {
        return port;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public boolean isMeasureResourcesConsumption() {
        return measureResourcesConsumption;
    }

    public long getResourcesConsumptionInterval() {
        return resourcesConsumptionInterval;
    }

    public boolean isSysEnabled() {
        return sysEnabled;
    }

    public long getSysInterval() {
        return sysInterval;
    }

    public int getInternalStatisticsUpdateInterval() {
        return internalStatisticsUpdateInterval;
    }

    public int getMaxInflightMessages() {
        return maxInflightMessages;
    }

    public int getMaxQueuedMessages() {
        return maxQueuedMessages;
    }

    public long getStatisticsCallbackInterval() {
        return statisticsCallbackInterval;
    }

    public boolean isStatisticsEnabled() {
        return statisticsEnabled;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getMaxClientIdLength() {
        return maxClientIdLength;
    }

    public boolean isCheckForUpdates() {
        return checkForUpdates;
    }

    public String getUpdateServerUri() {
        return updateServerUri;
    }

    public boolean isClusterEnabled() {
        return clusterEnabled;
    }
}
