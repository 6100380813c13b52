/*
 * Counts PUBLISH messages written to the channel and periodically adds that count to the global
 * statistics. writeRequested increments an atomic counter for each outgoing PUBLISH. A timer task,
 * first scheduled in the constructor, moves the accumulated count into statistics, resets it and
 * then schedules its own next run.
 */
package com.fenletor.hivemq.handler.statistics;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;

public class OutgoingPublishCountHandler extends SimpleChannelDownstreamHandler {

    private final HiveMQStatistics statistics;
    private final AtomicLong outgoingPublishes;
    private final int delay;

    @Inject
    public OutgoingPublishCountHandler(HiveMQStatistics statistics, Timer timer, Configurations configurations) {
        this.statistics = statistics;
        this.outgoingPublishes = new AtomicLong(0);
        this.delay = configurations.global().getInternalStatisticsUpdateInterval();
        // The first flush runs delay seconds after construction; each run schedules the next one,
        // so the flush repeats at that interval.
        timer.newTimeout(new UpdateOutgoingPublishesTimerTask(), delay, TimeUnit.SECONDS);
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if(e.getMessage() instanceof PUBLISH) {
            outgoingPublishes.incrementAndGet();
        }

        // Every write is passed on, whether it was counted or not.
        super.writeRequested(ctx, e);
    }

    class UpdateOutgoingPublishesTimerTask implements TimerTask {

        @Override
        public void run(Timeout timeout) throws Exception {
            // getAndSet(0) reads and resets in one atomic step, so a publish counted between the
            // read and the reset is not lost.
            statistics.addPublishesSent(outgoingPublishes.getAndSet(0));
            timeout.getTimer().newTimeout(new UpdateOutgoingPublishesTimerTask(), delay, TimeUnit.SECONDS);
        }
    }

}
