/*
 * Counts incoming objects of the Message type and reports the count to HiveMQStatistics from time
 * to time. The constructor schedules the first report after the configured interval in seconds.
 * Each run swaps the counter to zero, reports the value it took, and schedules a new task one
 * interval later.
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
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;

public class IncomingMessageCounterHandler extends SimpleChannelUpstreamHandler {

    private final AtomicLong incomingMessages;
    private final int delay;
    private final HiveMQStatistics statistics;


    @Inject
    public IncomingMessageCounterHandler(HiveMQStatistics statistics, Timer timer, Configurations configurations) {
        this.statistics = statistics;
        this.incomingMessages = new AtomicLong(0);
        this.delay = configurations.global().getInternalStatisticsUpdateInterval();
        // Starts this instance's own repeating chain of reports.
        timer.newTimeout(new UpdateIncomingStatisticsTimerTask(), delay, TimeUnit.SECONDS);
    }


    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Raw buffers and other non-Message objects pass through uncounted.
        if(e.getMessage() instanceof Message){
            incomingMessages.incrementAndGet();
        }
        // Forwarded whether or not it was counted, so later handlers still get the event.
        super.messageReceived(ctx, e);
    }

    @VisibleForTesting
    long getIncomingMessages(){
        return this.incomingMessages.get();
    }

    class UpdateIncomingStatisticsTimerTask implements TimerTask {

        @Override
        public void run(Timeout timeout) throws Exception {
            // The atomic swap keeps increments made during the report for the next interval.
            statistics.addMessagesReceived(incomingMessages.getAndSet(0));
            timeout.getTimer().newTimeout(new UpdateIncomingStatisticsTimerTask(), delay, TimeUnit.SECONDS);
        }
    }
}
