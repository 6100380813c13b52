package com.fenletor.hivemq.handler;

import com.fenletor.hivemq.spi.message.ProtocolVersion;

import org.jboss.netty.channel.ChannelLocal;

public interface ProtocolVersionStorage {

    /**
     * Per-channel slot holding the MQTT version the client connected with.
     */
    public static final ChannelLocal<ProtocolVersion> protocolVersion = new ChannelLocal<ProtocolVersion>();
}
