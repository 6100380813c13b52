/*
 * Collects broker statistics for monitoring. Traffic counters are AtomicLongs that other code
 * raises through the add methods, while client, subscription and retained-message figures are read
 * from the connection counter and the persistence objects on each call. The Servo @Monitor
 * annotations mark each getter as a gauge or a counter for export. The start time and all counters
 * are set at construction, so uptime and totals cover only this object's lifetime. Heap figures
 * come from Runtime, and the peak is kept in a field guarded by this object's lock.
 */
package com.fenletor.hivemq;

import com.fenletor.hivemq.handler.statistics.connections.MQTTConnectionCounter;
import com.fenletor.hivemq.persistence.lwt.ChannelPersistence;
import com.fenletor.hivemq.persistence.lwt.RetainedMessagePersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.spi.aop.cache.Cached;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;
import com.google.common.collect.Sets;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

public class HiveMQStatisticsImpl implements HiveMQStatistics {

    /**
     * Wall-clock time at construction, which getBrokerUptime counts from.
     */
    private final long brokerStartTime;
    /**
     * Largest totalMemory value seen by getHeapSize; read and written only under this object's
     * lock.
     */
    private long maxUsedHeapSize = 0;

    /**
     * Each counter is an AtomicLong, so concurrent add and get calls need no lock.
     */
    private final AtomicLong bytesReceived;
    private final AtomicLong bytesSent;

    private final MQTTConnectionCounter mqttConnectionCounter;
    private final RetainedMessagePersistence retainedMessagePersistence;
    private final ClientSessionPersistence clientSessionPersistence;
    private final ChannelPersistence channelPersistence;

    private final AtomicLong messagesReceived;
    private final AtomicLong messagesSent;
    private final AtomicLong publishesSent;
    private final AtomicLong publishesReceived;


    @Inject
    public HiveMQStatisticsImpl(final MQTTConnectionCounter mqttConnectionCounter,
                                final RetainedMessagePersistence retainedMessagePersistence,
                                final ClientSessionPersistence clientSessionPersistence,
                                final ChannelPersistence channelPersistence) {
        this.mqttConnectionCounter = mqttConnectionCounter;
        this.retainedMessagePersistence = retainedMessagePersistence;
        this.clientSessionPersistence = clientSessionPersistence;
        this.channelPersistence = channelPersistence;

        this.brokerStartTime = System.currentTimeMillis();

        bytesReceived = new AtomicLong(0);
        bytesSent = new AtomicLong(0);

        messagesReceived = new AtomicLong(0);
        messagesSent = new AtomicLong(0);
        publishesSent = new AtomicLong(0);
        publishesReceived = new AtomicLong(0);

    }

    @Override
    @Monitor(name = "BrokerUptime", type = DataSourceType.GAUGE)
    public synchronized long getBrokerUptime() {
        final long currentTime = System.currentTimeMillis();

        // Whole seconds, truncated: 125999 ms since construction gives 125.
        return TimeUnit.MILLISECONDS.toSeconds(currentTime - brokerStartTime);
    }

    @Override
    public void addBytesReceived(long received) {
        bytesReceived.addAndGet(received);
    }

    @Override
    @Monitor(name = "BytesReceived", type = DataSourceType.COUNTER)
    public long getBytesReceived() {
        return bytesReceived.get();
    }

    @Override
    public void addMessagesReceived(long received) {
        messagesReceived.addAndGet(received);
    }

    @Override
    @Monitor(name = "MessagesReceived", type = DataSourceType.COUNTER)
    public long getMessagesReceived() {
        return messagesReceived.get();
    }

    @Override
    public void addPublishesReceived(long received) {
        publishesReceived.addAndGet(received);
    }

    @Override
    @Monitor(name = "PublishesReceived", type = DataSourceType.COUNTER)
    public long getPublishesReceived() {
        return publishesReceived.get();
    }

    @Override
    public void addBytesSent(long sent) {
        bytesSent.addAndGet(sent);
    }

    @Override
    @Monitor(name = "BytesSent", type = DataSourceType.COUNTER)
    public long getBytesSent() {
        return bytesSent.get();
    }

    @Override
    public void addMessagesSent(long sent) {
        messagesSent.addAndGet(sent);
    }

    @Override
    @Monitor(name = "MessagesSent", type = DataSourceType.COUNTER)
    public long getMessagesSent() {
        return messagesSent.get();
    }

    @Override
    public void addPublishesSent(long sent) {
        publishesSent.addAndGet(sent);
    }

    @Override
    @Monitor(name = "PublishesSent", type = DataSourceType.COUNTER)
    public long getPublishesSent() {
        return publishesSent.get();
    }

    @Override
    @Monitor(name = "ActiveClients", type = DataSourceType.GAUGE)
    public long getActiveClients() {
        return mqttConnectionCounter.getCurrentConnections();
    }

    @Override
    @Monitor(name = "MaxActiveClients", type = DataSourceType.GAUGE)
    public synchronized long getMaxActiveClients() {
        return mqttConnectionCounter.getMaxConnections();
    }

    @Override
    @Monitor(name = "InactiveClients", type = DataSourceType.GAUGE)
    public long getInactiveClients() {
        // Total and active come from different sources read at different moments; 3 total clients
        // with 2 active gives 1.
        return getTotalClients() - getActiveClients();
    }

    @Override
    @Monitor(name = "TotalClients", type = DataSourceType.GAUGE)
    public long getTotalClients() {

        // The union counts each client id once: persistent {a, b} and connected {b, c} give 3.
        Set<String> persistentClients = clientSessionPersistence.getPersistentClients();
        Set<String> connectedClients = channelPersistence.getConnectedClients();

        // immutableCopy takes a snapshot of the combined view before its size is read.
        return Sets.union(persistentClients, connectedClients).immutableCopy().size();
    }

    @Override
    @Monitor(name = "TotalSubscriptions", type = DataSourceType.GAUGE)
    @Cached(timeToLive = 30, timeUnit = TimeUnit.SECONDS)
    public long getTotalSubscriptions() {
        // Size of whatever getAllSubscribedTopics returns from the lookup table.
        return clientSessionPersistence.getLookupTable().getAllSubscribedTopics().size();
    }

    @Override
    @Monitor(name = "TotalRetainedMessages", type = DataSourceType.GAUGE)
    public long getTotalRetainedMessages() {
        return retainedMessagePersistence.size();
    }

    @Override
    @Monitor(name = "StoredMessages", type = DataSourceType.GAUGE)
    @Cached(timeToLive = 30, timeUnit = TimeUnit.HOURS)
    public long getStoredMessages() {
        //Stored messages are not counted, always reports zero
        return 0L;
    }

    @Override
    @Monitor(name = "HeapSize", type = DataSourceType.GAUGE)
    public synchronized long getHeapSize() {
        // totalMemory is the heap the JVM has currently reserved, not the part in use, so these
        // figures track reserved heap.
        final long current = Runtime.getRuntime().totalMemory();

        if(current > maxUsedHeapSize) {
            // The peak rises only when this method is called: calls that see 256 MB, 512 MB and
            // then 384 MB leave 512 MB stored.
            maxUsedHeapSize = current;

        }

        return current;
    }

    @Override
    @Monitor(name = "MaxHeapSize", type = DataSourceType.GAUGE)
    public long getMaxHeapSize() {
        // maxMemory is the most heap the JVM will try to use, or Long.MAX_VALUE when it has no
        // limit.
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    @Monitor(name = "MaxUsedHeapSize", type = DataSourceType.GAUGE)
    public synchronized long getMaxUsedHeapSize() {
        return maxUsedHeapSize;
    }
}
