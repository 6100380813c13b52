package com.fenletor.hivemq.jobs;

import com.fenletor.hivemq.ioc.annotations.ExecutionHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This job shutsdown all connections and the channel factory in order to free
 * all channels, then the connections' execution pool and timer
 * 
 * 
 */public class ConnectionShutdownJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ConnectionShutdownJob.class);

    private final ChannelGroup allChannels;
    private final ChannelFactory factory;
    private final ExecutorService executionHandlerExecutor;
    private final Timer timer;

    @Inject
    ConnectionShutdownJob(final ChannelGroup allChannels, final ChannelFactory factory,
                          @ExecutionHandler final ExecutorService executionHandlerExecutor, final Timer timer) {
        this.allChannels = allChannels;
        this.factory = factory;
        this.executionHandlerExecutor = executionHandlerExecutor;
        this.timer = timer;
    }

    @Override
    public void run() {
        log.info("Closing all connections");
        long time = System.currentTimeMillis();
        final ChannelGroupFuture future = allChannels.close();
        // Waits for every channel in the group to close and ignores interrupts. Factory resources
        // are released only after that, so no close is left pending on them.
        future.awaitUninterruptibly();
        // The events still queued for the closed channels are handled while the workers are there.
        executionHandlerExecutor.shutdown();
        try {
            executionHandlerExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        factory.releaseExternalResources();
        timer.stop();

        // The elapsed milliseconds cover closing the channels and releasing everything they used.
        time = System.currentTimeMillis() - time;
        log.info("All connections closed in {} ms", time);

    }
}
