/*
 * Exposes broker statistics to embedded callers by reading the injected HiveMQStatistics on every
 * call. The one exception is the version, which is taken from the configuration once when the
 * object is built. The per-second figures are derived by dividing a running total by the uptime.
 */
package com.fenletor.hivemq.embedded;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;

import javax.inject.Inject;

/**
 * Gives access to statistical informations of the embedded broker.
 */
public class EmbeddedStatistics {

    private final HiveMQStatistics statistics;
    private final String version;

    /**
     * Package-private and injected, so instances come from the injector, the way EmbeddedHiveMQ
     * obtains its own.
     */
    @Inject
    EmbeddedStatistics(HiveMQStatistics statistics, Configurations configurations) {
        this.statistics = statistics;
        // Read once here, so a later version change in the configuration is not seen by version().
        this.version = configurations.meta().getVersion();
    }

    public long activeClients() {
        return statistics.getActiveClients();
    }

    public long bytesReceived() {
        return statistics.getBytesReceived();
    }

    /**
     * Integer division over uptime, truncating. For example, 2,500 bytes over 1,000 seconds gives
     * 2, and any total below the uptime gives 0. During the first second the uptime counts as 1.
     * The other per-second methods divide the same way.
     */
    public long bytesReceivedPerSecond() {
        return statistics.getBytesReceived() / Math.max(1, statistics.getBrokerUptime());
    }

    public long bytesSent() {
        return statistics.getBytesSent();
    }

    public long bytesSentPerSecond() {
        return statistics.getBytesSent() / Math.max(1, statistics.getBrokerUptime());
    }

    public long inactiveClients() {
        return statistics.getInactiveClients();
    }

    public long maxActiveClients() {
        return statistics.getMaxActiveClients();
    }

    public long messagesReceived() {
        return statistics.getMessagesReceived();
    }

    public long messagesReceivedPerSecond() {
        // For example, 90 messages received after 60 seconds of uptime gives 1, and 59 messages
        // gives 0.
        return statistics.getMessagesReceived() / Math.max(1, statistics.getBrokerUptime());
    }

    public long messagesSent() {
        return statistics.getMessagesSent();
    }

    public long messagesSentPerSecond() {
        return statistics.getMessagesSent() / Math.max(1, statistics.getBrokerUptime());
    }

    public long messagesStored() {
        return statistics.getStoredMessages();
    }

    public long publishReceived() {
        return statistics.getPublishesReceived();
    }

    public long publishSent() {
        return statistics.getPublishesSent();
    }

    public long retainMessagesCount() {
        return statistics.getTotalRetainedMessages();
    }

    public long subscriptionsCount() {
        return statistics.getTotalSubscriptions();
    }

    public long totalClients() {
        return statistics.getTotalClients();
    }

    public long uptime() {
        // Returned as reported by HiveMQStatistics. It is the divisor for all four per-second
        // methods, raised to 1 when below 1.
        return statistics.getBrokerUptime();
    }

    public String version() {
        return version;
    }

}
