/*
 * Counts incoming PUBLISH messages and reports the count to HiveMQStatistics from time to time.
 * The constructor schedules the first report after the configured interval in seconds. Each run
 * swaps the counter to zero, reports the value it took, and schedules a new task one interval
 * later, so the chain repeats for as long as the timer runs.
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
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;

public class IncomingPublishCounterHandler extends SimpleChannelUpstreamHandler {
    private final AtomicLong incomingPublishes;
    private final int delay;
    private final HiveMQStatistics statistics;

    @Inject
    public IncomingPublishCounterHandler(HiveMQStatistics statistics, Timer timer, Configurations configurations) {
        this.statistics = statistics;
        this.incomingPublishes = new AtomicLong(0);
        this.delay = configurations.global().getInternalStatisticsUpdateInterval();
        // Each instance starts its own repeating chain of reports.
        timer.newTimeout(new UpdateIncomingPublishesTimerTask(), delay, TimeUnit.SECONDS);
    }


    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Only PUBLISH objects are counted; other messages pass through without changing the
        // total.
        if(e.getMessage() instanceof PUBLISH){
            incomingPublishes.incrementAndGet();
        }
        super.messageReceived(ctx, e);
    }

    class UpdateIncomingPublishesTimerTask implements TimerTask {

        @Override
        public void run(Timeout timeout) throws Exception {
            // getAndSet(0) is atomic, so publishes counted during the report go into the next
            // interval.
            statistics.addPublishesReceived(incomingPublishes.getAndSet(0));
            timeout.getTimer().newTimeout(new UpdateIncomingPublishesTimerTask(), delay, TimeUnit.SECONDS);
        }
    }
}
