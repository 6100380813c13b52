/*
 * Sums the estimated size of each outgoing write request and reports the total to HiveMQStatistics
 * as bytes sent. The constructor schedules the first report after the configured interval in
 * seconds. Each run swaps the counter to zero, reports the value it took, and schedules a new task
 * one interval later, so reports repeat while the timer runs.
 */
package com.fenletor.hivemq.handler.statistics;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.util.DefaultObjectSizeEstimator;
import org.jboss.netty.util.ObjectSizeEstimator;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;

public class OutgoingByteCountHandler extends SimpleChannelDownstreamHandler {

    private final ObjectSizeEstimator sizeEstimator = new DefaultObjectSizeEstimator();
    private final int delay;
    private final AtomicLong outgoingSize;
    private final HiveMQStatistics statistics;

    @Inject
    public OutgoingByteCountHandler(HiveMQStatistics statistics, Timer timer, Configurations configurations) {
        this.statistics = statistics;
        this.outgoingSize = new AtomicLong(0);
        this.delay = configurations.global().getInternalStatisticsUpdateInterval();
        // Each instance starts its own reporting chain and counts only the writes that pass
        // through it.
        timer.newTimeout(new UpdateOutgoingStatisticsTimerTask(), delay, TimeUnit.SECONDS);
    }


    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // The figure is counted when the write is requested, before it reaches the socket, and is
        // an estimate that includes object overhead.
        outgoingSize.addAndGet(sizeEstimator.estimateSize(e.getMessage()));
        // Passing the event downstream is what lets the write go on; without it the message would
        // never be sent.
        super.writeRequested(ctx, e);
    }

    class UpdateOutgoingStatisticsTimerTask implements TimerTask {

        @Override
        public void run(Timeout timeout) throws Exception {
            // The atomic swap keeps sizes added during the report for the next interval.
            statistics.addBytesSent(outgoingSize.getAndSet(0));
            timeout.getTimer().newTimeout(new UpdateOutgoingStatisticsTimerTask(), delay, TimeUnit.SECONDS);
        }
    }
}
