/*
 * Counts outgoing write requests whose payload is of the Message type and reports the count to
 * HiveMQStatistics as messages sent. The constructor schedules the first report after the
 * configured interval in seconds. Each run swaps the counter to zero, reports the value it took,
 * and schedules a new task one interval later on the same timer.
 */
package com.fenletor.hivemq.handler.statistics;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.spi.message.Message;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;

public class OutgoingMessageCountHandler extends SimpleChannelDownstreamHandler {

    private final int delay;
    private final AtomicLong outgoingMessages;
    private final HiveMQStatistics statistics;

    @Inject
    public OutgoingMessageCountHandler(HiveMQStatistics statistics, Timer timer, Configurations configurations) {
        this.statistics = statistics;
        this.outgoingMessages = new AtomicLong(0);
        this.delay = configurations.global().getInternalStatisticsUpdateInterval();
        // Each instance starts its own repeating chain of reports.
        timer.newTimeout(new UpdateOutgoingStatisticsTimerTask(), delay, TimeUnit.SECONDS);
    }


    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Raw buffers and other non-Message writes are not counted.
        if(e.getMessage() instanceof Message){
            outgoingMessages.incrementAndGet();
        }
        // Always forwarded, since skipping it would stop the write.
        super.writeRequested(ctx, e);
    }

    @VisibleForTesting
    long getOutgoingMessages(){
        // Returns only what has been counted since the last report, because each timer run resets
        // the counter to zero.
        return this.outgoingMessages.get();
    }

    class UpdateOutgoingStatisticsTimerTask implements TimerTask {

        @Override
        public void run(Timeout timeout) throws Exception {
            // getAndSet(0) reads and clears atomically, so messages counted during the report are
            // carried into the next one.
            statistics.addMessagesSent(outgoingMessages.getAndSet(0));
            timeout.getTimer().newTimeout(new UpdateOutgoingStatisticsTimerTask(), delay, TimeUnit.SECONDS);
        }
    }
}
