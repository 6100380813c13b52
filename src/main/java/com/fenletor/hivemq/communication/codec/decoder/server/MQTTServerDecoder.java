/*
 * Netty channel decoder for the server side. It cuts frames out of the incoming buffer, enforces
 * message size limits and passes each complete frame to the injected server message decoder. A
 * frame over the configured global limit, or over a per-client limit, drains the buffer and closes
 * the channel. The per-client limit comes from the MAX_PUBLISH_MESSAGE_SIZE restriction of the
 * authenticated subject stored for the channel. Once that limit is learned it is kept in this
 * instance.
 */
package com.fenletor.hivemq.communication.codec.decoder.server;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.communication.codec.decoder.AbstractMessageDecoder;
import com.fenletor.hivemq.communication.codec.decoder.MQTTDecoder;
import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.ioc.annotations.Server;
import com.fenletor.hivemq.security.Subject;
import com.fenletor.hivemq.spi.security.RestrictionType;
import com.google.common.base.Optional;

import javax.inject.Inject;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT decoder which takes a channel buffer and creates the desired package out of it.
 *
 */
public class MQTTServerDecoder extends MQTTDecoder implements SubjectStorage {

    private final AbstractMessageDecoder decoder;
    private final Configurations configurations;
    /**
     * Long.MAX_VALUE means no client limit has been learned yet. The subject is looked up on each
     * check only while it stays at this value.
     */
    private Long clientLimit = Long.MAX_VALUE;

    private static final Logger log = LoggerFactory.getLogger(MQTTServerDecoder.class);

    @Inject
    MQTTServerDecoder(@Server AbstractMessageDecoder decoder, Configurations configurations) {
        this.decoder = decoder;
        this.configurations = configurations;
    }

    @Override
    protected Object decode(final ChannelHandlerContext ctx, final Channel channel, final ChannelBuffer buffer)
            throws Exception {

        final int bufferByteSize = buffer.readableBytes();

        // break, if we received less data than is required for the minimum message
        if (bufferByteSize < 2) {
            // Fewer than two bytes cannot hold the fixed header byte and a length byte, so no
            // message is produced yet.
            return null;
        }

        // read the message in buffer into byte[]
        final byte[] netData = decodeMessage(buffer);
        // The check compares the current frame: the complete one, or the readable bytes of one still incomplete.
        if (maxMessageSizeExceeded(channel, buffer, netData == null ? bufferByteSize : netData.length)) {
            // The size check runs even when no complete frame is available yet, so an oversized
            // partial frame is rejected early.
            return null;
        }
        if(netData == null) {
            return null;
        }
        return decoder.convert(netData);
    }


    /**
     * The global limit is checked first, then the client limit. A limit learned during this call
     * applies only from the next frame on, because it is set after both checks.
     */
    private boolean maxMessageSizeExceeded(Channel channel, ChannelBuffer buffer, int bufferByteSize) {
        if (bufferByteSize > configurations.throttling().getMessageSizeLimit()) {
            log.warn("Client {} sent over {} bytes, but a global maximum of {} bytes per message is configured", channel.getRemoteAddress().toString(), bufferByteSize, configurations.throttling().getMessageSizeLimit());
            discardEverythingAndClose(channel, buffer);
            return true;
        }

        if (bufferByteSize > clientLimit) {
            log.warn("Client {} sent over {} bytes, but a client maximum of {} bytes per message is configured", channel.getRemoteAddress().toString(), bufferByteSize, clientLimit);
            discardEverythingAndClose(channel, buffer);
            return true;
        }

        if (clientLimit == Long.MAX_VALUE) {
            Subject connectedClient = channelSubject.get(channel);
            if (connectedClient != null && connectedClient.isAuthenticated()) {
                Optional<Long> restrictionValueOpt = connectedClient.getRestrictionValue(RestrictionType.MAX_PUBLISH_MESSAGE_SIZE);
                if (restrictionValueOpt.isPresent()) {
                    Long restrictionValue = restrictionValueOpt.get();
                    // Only positive restriction values replace the default, so zero or negative
                    // values leave the client unlimited.
                    if (restrictionValue > 0) {
                        log.debug("Setting maximum message size for client to {}", restrictionValue);
                        clientLimit = restrictionValue;
                    }
                }
            }
        }

        return false;
    }

    private void discardEverythingAndClose(Channel channel, ChannelBuffer buffer) {
        // Skip all readable bytes
        buffer.skipBytes(buffer.readableBytes());
        channel.close();
    }
}
