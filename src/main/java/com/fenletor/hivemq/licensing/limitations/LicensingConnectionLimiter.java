/*
 * Looks only at CONNECT messages and passes every other message straight on. For a PAYG license it
 * removes itself from the channel's pipeline at the first CONNECT, so later messages of that
 * channel skip it. For any other type it compares the connection counter with the license total.
 * It closes the channel and drops the CONNECT when the total is exceeded, and otherwise warns once
 * usage reaches the warning threshold before forwarding.
 */
package com.fenletor.hivemq.licensing.limitations;

import com.fenletor.hivemq.handler.statistics.connections.MQTTConnectionCounter;
import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.licensing.LicenseLimitations;
import com.fenletor.hivemq.licensing.LicenseType;
import com.fenletor.hivemq.spi.message.CONNECT;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rejects a {@link CONNECT} when the connections of the license (or of the mode without license)
 * are exceeded. Pay-as-you-go licenses are limited by {@link PAYGConnectionLimiter} instead.
 */
@ChannelHandler.Sharable
public class LicensingConnectionLimiter extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(LicensingConnectionLimiter.class);

    /**
     * Both fields are only read, which lets one instance serve many channels, as the Sharable
     * annotation allows.
     */
    private final LicenseInformation licenseInformation;
    private final MQTTConnectionCounter mqttConnectionCounter;

    @Inject
    LicensingConnectionLimiter(final LicenseInformation licenseInformation, final MQTTConnectionCounter mqttConnectionCounter) {
        this.licenseInformation = licenseInformation;
        this.mqttConnectionCounter = mqttConnectionCounter;
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {

        if (e.getMessage() instanceof CONNECT) {
            if (licenseInformation.getLicenseType() == LicenseType.PAYG) {
                // Removal affects this channel's pipeline only, and the CONNECT itself still goes
                // on through super below.
                ctx.getPipeline().remove(this);
            } else {
                final LicenseLimitations limitations = licenseInformation.getLicenseLimitations();
                final long maxConnections = limitations.getTotalConnections();
                // The counter before this handler already counts this CONNECT, so with a limit of
                // 25 the 25th client passes and the 26th is closed.
                final long currentConnections = mqttConnectionCounter.getCurrentConnections();
                if (currentConnections > maxConnections) {
                    ctx.getChannel().close();
                    log.warn("A client tried to connect but the license connection limit of {} was already reached", maxConnections);
                    // Returning skips super, so handlers after this one never see the rejected
                    // CONNECT.
                    return;
                }
                // With a warning threshold of 20 and a limit of 25, connections 20 through 25 each
                // log this warning.
                if (currentConnections >= limitations.getConnectionsWarnThreshold()) {
                    log.warn("{} of the {} connections allowed by the license are in use", currentConnections, maxConnections);
                }
            }
        }

        super.messageReceived(ctx, e);
    }
}
