package com.fenletor.hivemq.handler.throttling;

import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.security.Subject;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.security.RestrictionType;
import com.google.common.base.Optional;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.traffic.ChannelTrafficShapingHandler;
import org.jboss.netty.handler.traffic.TrafficCounter;
import org.jboss.netty.util.Timer;

/**
 * This handler is responsible for activating the {@link org.jboss.netty.handler.traffic.ChannelTrafficShapingHandler}
 *
 * Notes:
 * -traffic shaping is only supported if rules are applied for the user of this connection
 */
public class ChannelThrottlingHandler extends SimpleChannelUpstreamHandler implements SubjectStorage {


    private final Timer timer;


    @Inject
    ChannelThrottlingHandler( Timer timer){

        this.timer = timer;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if(e.getMessage() instanceof CONNECT){
            // A subject must already be stored for this channel when CONNECT arrives.
            final Subject subject = channelSubject.get(ctx.getChannel());
            // An unauthenticated CONNECT leaves this handler in the pipeline, so a later CONNECT
            // on the same channel is checked again.
            if(subject.isAuthenticated()){
                final Optional<Long> maxInBytesPerSec = subject.getRestrictionValue(RestrictionType.MAX_INCOMING_BYTES);
                final Optional<Long> maxOutBytesPerSec = subject.getRestrictionValue(RestrictionType.MAX_OUTGOING_BYTES_SEC);

                // ChannelTrafficShapingHandler takes the write limit before the read limit, so the
                // outgoing limit is passed first. A handler named "traffic_shaper" must already be
                // in the pipeline.
                if(maxInBytesPerSec.isPresent() || maxOutBytesPerSec.isPresent()){
                    // a limit of 0 means no limit for that direction. The channel is already connected, so the
                    // handler's channelConnected, which would start its traffic counter, never runs: start it here.
                    final String counterName = "ChannelTC" + ctx.getChannel().getId();
                    ctx.getPipeline().addAfter("traffic_shaper","channel_traffic_shaper",new ChannelTrafficShapingHandler(timer,maxOutBytesPerSec.or(0L),maxInBytesPerSec.or(0L)) {
                        {
                            trafficCounter = new TrafficCounter(this, timer, counterName, checkInterval);
                            trafficCounter.start();
                        }
                    });
                }
                // Removed after the first authenticated CONNECT, so the limits are applied at most
                // once per channel.
                ctx.getPipeline().remove(this);
            }
        }
        super.messageReceived(ctx, e);
    }
}
