/*
 * Sums the estimated size of each upstream message event and reports the running total to
 * HiveMQStatistics from time to time. The constructor schedules the first report after the
 * configured interval in seconds. Each run swaps the counter to zero, reports the value it took,
 * and schedules a new task one interval later, so reports repeat while the timer runs.
 */
package com.fenletor.hivemq.handler.statistics;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.util.DefaultObjectSizeEstimator;
import org.jboss.netty.util.ObjectSizeEstimator;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;

public class IncomingByteCountHandler extends SimpleChannelUpstreamHandler {

    private final ObjectSizeEstimator sizeEstimator = new DefaultObjectSizeEstimator();
    private final int delay;
    private final AtomicLong incomingSize;
    private final HiveMQStatistics statistics;

    @Inject
    public IncomingByteCountHandler(HiveMQStatistics statistics, Timer timer, Configurations configurations) {
        this.statistics = statistics;
        this.incomingSize = new AtomicLong(0);
        this.delay = configurations.global().getInternalStatisticsUpdateInterval();
        // Each handler instance starts its own chain of reports and counts only the traffic it
        // handles.
        timer.newTimeout(new UpdateIncomingStatisticsTimerTask(), delay, TimeUnit.SECONDS);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // DefaultObjectSizeEstimator gives an estimate that includes object overhead, not an exact
        // count of bytes on the wire.
        incomingSize.addAndGet(sizeEstimator.estimateSize(e.getMessage()));
        super.messageReceived(ctx, e);
    }

    class UpdateIncomingStatisticsTimerTask implements TimerTask {

        @Override
        public void run(Timeout timeout) throws Exception {
            // getAndSet(0) reads and clears in one atomic step, so bytes added during a report go
            // into the next one rather than being lost.
            statistics.addBytesReceived(incomingSize.getAndSet(0));
            // Each run schedules a new task on the timer that fired it, which gives a report every
            // delay seconds.
            timeout.getTimer().newTimeout(new UpdateIncomingStatisticsTimerTask(), delay, TimeUnit.SECONDS);
        }
    }
}
