/*
 * Broker statistics interface: paired add and get methods accumulate counts of bytes, messages and
 * publishes in each direction. Read-only getters report client counts, subscriptions, retained and
 * stored messages, and heap figures. The $SYS topic entries read their payloads from these
 * getters.
 */
package com.fenletor.hivemq.spi.statistics;


/**
 * Broker statistics. The uptime is in seconds.
 */
public interface HiveMQStatistics {

    long getBrokerUptime();

    void addBytesReceived(long bytes);

    long getBytesReceived();

    void addMessagesReceived(long messages);

    long getMessagesReceived();

    void addPublishesReceived(long publishes);

    long getPublishesReceived();

    void addBytesSent(long bytes);

    long getBytesSent();

    void addMessagesSent(long messages);

    long getMessagesSent();

    void addPublishesSent(long publishes);

    long getPublishesSent();

    long getActiveClients();

    long getMaxActiveClients();

    long getInactiveClients();

    long getTotalClients();

    long getTotalSubscriptions();

    long getTotalRetainedMessages();

    long getStoredMessages();

    long getHeapSize();

    long getMaxHeapSize();

    long getMaxUsedHeapSize();
}
