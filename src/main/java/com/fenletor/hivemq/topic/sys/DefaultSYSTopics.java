/*
 * Collects one injected instance of each built-in $SYS topic entry and hands them out through
 * getters, so code that needs the whole set of default system topics can take this one object. The
 * fields are filled by field injection after the constructor runs, so every getter returns
 * whatever instance the injector supplied. Nothing here publishes or schedules the entries; it
 * only groups them.
 */
package com.fenletor.hivemq.topic.sys;

import com.fenletor.hivemq.topic.sys.builtin.ConnectedClients;
import com.fenletor.hivemq.topic.sys.builtin.DisconnectedClients;
import com.fenletor.hivemq.topic.sys.builtin.MaxConnectedClients;
import com.fenletor.hivemq.topic.sys.builtin.Plugins;
import com.fenletor.hivemq.topic.sys.builtin.RetainedMessagesCount;
import com.fenletor.hivemq.topic.sys.builtin.SubscriptionCount;
import com.fenletor.hivemq.topic.sys.builtin.Time;
import com.fenletor.hivemq.topic.sys.builtin.TotalBytesReceived;
import com.fenletor.hivemq.topic.sys.builtin.TotalBytesSent;
import com.fenletor.hivemq.topic.sys.builtin.TotalClients;
import com.fenletor.hivemq.topic.sys.builtin.TotalMessagesReceived;
import com.fenletor.hivemq.topic.sys.builtin.TotalMessagesSent;
import com.fenletor.hivemq.topic.sys.builtin.TotalPublishesReceived;
import com.fenletor.hivemq.topic.sys.builtin.TotalPublishesSent;
import com.fenletor.hivemq.topic.sys.builtin.Uptime;
import com.fenletor.hivemq.topic.sys.builtin.Version;

import javax.inject.Inject;

public class DefaultSYSTopics {

    /**
     * Fields are package-private and set by the injector, not by the constructor, so they stay
     * null on an instance that the injector did not create.
     */
    @Inject
    Uptime uptime;
    @Inject
    Version version;
    @Inject
    ConnectedClients connectedClients;
    @Inject
    MaxConnectedClients maxConnectedClients;
    @Inject
    Time time;
    @Inject
    SubscriptionCount subscriptionCount;
    @Inject
    RetainedMessagesCount retainedMessagesCount;
    @Inject
    Plugins plugins;
    @Inject
    TotalBytesReceived totalBytesReceived;
    @Inject
    TotalBytesSent totalBytesSent;
    @Inject
    DisconnectedClients disconnectedClients;
    @Inject
    TotalMessagesReceived totalMessagesReceived;
    @Inject
    TotalMessagesSent totalMessagesSent;
    @Inject
    TotalPublishesReceived totalPublishesReceived;
    @Inject
    TotalPublishesSent totalPublishesSent;
    @Inject
    TotalClients totalClients;

    /**
     * The empty package-private constructor leaves all fields unset; code outside this package
     * gets instances from the injector, which then fills the fields.
     */
    DefaultSYSTopics() {
    }

    /**
     * Each getter returns the injected instance itself, so callers share it with the injector's
     * other users.
     */
    public Uptime getUptime() {
        return uptime;
    }

    public Version getVersion() {
        return version;
    }

    public ConnectedClients getConnectedClients() {
        return connectedClients;
    }

    public MaxConnectedClients getMaxConnectedClients() {
        return maxConnectedClients;
    }

    public Time getTime() {
        return time;
    }

    public SubscriptionCount getSubscriptionCount() {
        return subscriptionCount;
    }

    public RetainedMessagesCount getRetainedMessagesCount() {
        return retainedMessagesCount;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public TotalBytesReceived getTotalBytesReceived() {
        return totalBytesReceived;
    }

    public TotalBytesSent getTotalBytesSent() {
        return totalBytesSent;
    }

    public DisconnectedClients getDisconnectedClients() {
        return disconnectedClients;
    }

    public TotalMessagesReceived getTotalMessagesReceived() {
        return totalMessagesReceived;
    }

    public TotalMessagesSent getTotalMessagesSent() {
        return totalMessagesSent;
    }

    public TotalPublishesReceived getTotalPublishesReceived() {
        return totalPublishesReceived;
    }

    public TotalPublishesSent getTotalPublishesSent() {
        return totalPublishesSent;
    }

    public TotalClients getTotalClients() {
        return totalClients;
    }
}
