package com.fenletor.hivemq.jobs;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This job shutsdown all connections and the channel factory in order to free
 * all channels
 * 
 * 
 */public class ConnectionShutdownJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ConnectionShutdownJob.class);

    private final ChannelGroup allChannels;
    private final ChannelFactory factory;

    @Inject
    ConnectionShutdownJob(final ChannelGroup allChannels, final ChannelFactory factory) {
        this.allChannels = allChannels;
        this.factory = factory;
    }

    @Override
    public void run() {
        log.info("Closing all connections");
        long time = System.currentTimeMillis();
        final ChannelGroupFuture future = allChannels.close();
        // Waits for every channel in the group to close and ignores interrupts. Factory resources
        // are released only after that, so no close is left pending on them.
        future.awaitUninterruptibly();
        factory.releaseExternalResources();

        // The elapsed milliseconds cover both closing the channels and releasing the factory.
        time = System.currentTimeMillis() - time;
        log.info("All connections closed in {} ms", time);

    }
}
