/*
 * A Netty upstream handler that turns away MQTT CONNECT messages once the live connection count
 * passes a limit, but only under a PAYG license. postConstruct sets the license flag once after
 * injection, and messageReceived reads that flag for every CONNECT. Under any other license the
 * handler removes itself from the channel's pipeline at the first CONNECT, so later messages on
 * that channel skip it. The limit comes from the price category service when it has a list, or
 * else from the license's startup value.
 */
package com.fenletor.hivemq.licensing.limitations;

import com.fenletor.hivemq.handler.statistics.connections.MQTTConnectionCounter;
import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.licensing.LicenseType;
import com.fenletor.hivemq.licensing.payasyougo.service.pricecategory.PriceCategoryService;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible of rejecting {@link CONNECT}-message if the connection limit is reached
 * in a pay-as-you-go enviroment.
 */
@ChannelHandler.Sharable
public class PAYGConnectionLimiter extends SimpleChannelUpstreamHandler {

    static final Logger log = LoggerFactory.getLogger(PAYGConnectionLimiter.class);
    private final LicenseInformation licenseInformation;
    private final MQTTConnectionCounter mqttConnectionCounter;
    private final PriceCategoryService priceCategoryService;

    /**
     * Starts as true and is only cleared in postConstruct. The handler is sharable, so this one
     * flag covers every channel it is added to.
     */
    private boolean isPaygLicense = true;

    @Inject
    PAYGConnectionLimiter(final LicenseInformation licenseInformation, final MQTTConnectionCounter mqttConnectionCounter, final PriceCategoryService priceCategoryService) {

        this.licenseInformation = licenseInformation;
        this.mqttConnectionCounter = mqttConnectionCounter;
        this.priceCategoryService = priceCategoryService;

    }

    @PostConstruct
    void postConstruct() {

        if (licenseInformation.getLicenseType() != LicenseType.PAYG) {
            this.isPaygLicense = false;
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        if(e.getMessage() instanceof CONNECT) {
            if(!isPaygLicense) {
                // Removal only affects this channel's pipeline. The CONNECT still falls through to
                // super.messageReceived below, so it is not lost.
                ctx.getPipeline().remove(this);
            } else {
                long maxConnections = getMaxConnections();

                // The comparison is strict. With a limit of 100, a count of 100 lets the CONNECT
                // through, while a count of 101 rejects it.
                if (mqttConnectionCounter.getCurrentConnections() > maxConnections) {
                    // The channel is closed, and the return below keeps the CONNECT from reaching
                    // later handlers.
                    ctx.getChannel().close();
                    // The count is read again after the close, so the logged value may differ from
                    // the one that was compared.
                    long currentConnections = mqttConnectionCounter.getCurrentConnections();
                    log.warn("A client tried to connect but the connection limit of {} was already reached ({}/{}) ", maxConnections, currentConnections, maxConnections);
                    log.warn("If you believe this should not be the case, please contact support@broker-vendor.example with the error id you received");
                    return;
                }
            }
        }

        super.messageReceived(ctx, e);
    }

    @VisibleForTesting
    long getMaxConnections() {
        long maxConnections;
        // A price category list, when present, takes precedence over the limit the license had at
        // startup.
        if (priceCategoryService.hasPriceCategoryList()) {
            maxConnections = priceCategoryService.getMaxConnections();
        } else {
            maxConnections = licenseInformation.getMaxConnectionsOnStartup();
        }
        return maxConnections;
    }

    @VisibleForTesting
    boolean isPaygLicense() {
        return isPaygLicense;
    }
}
