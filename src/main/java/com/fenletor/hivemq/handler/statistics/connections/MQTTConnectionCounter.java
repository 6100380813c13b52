package com.fenletor.hivemq.handler.statistics.connections;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Singleton;

/**
 * Counts the MQTT connections (channels that sent a CONNECT) that are open now, and the highest
 * number open at once. Callbacks learn every new count.
 */
@Singleton
public class MQTTConnectionCounter {

    private final AtomicLong currentConnections = new AtomicLong();
    private final AtomicLong maxConnections = new AtomicLong();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();

    public void increaseConnectionCount() {
        final long current = currentConnections.incrementAndGet();
        long max = maxConnections.get();
        while (current > max && !maxConnections.compareAndSet(max, current)) {
            max = maxConnections.get();
        }
        connectionsChanged(current);
    }

    public void decreaseConnectionCount() {
        connectionsChanged(currentConnections.decrementAndGet());
    }

    public long getCurrentConnections() {
        return currentConnections.get();
    }

    /**
     * The highest number of connections open at the same time since start.
     */
    public long getMaxConnections() {
        return maxConnections.get();
    }

    public void addCallback(final Callback callback) {
        callbacks.add(callback);
    }

    private void connectionsChanged(final long newValue) {
        for (Callback callback : callbacks) {
            callback.connectionsChanged(newValue);
        }
    }

    public interface Callback {
        void connectionsChanged(long newValue);
    }
}
