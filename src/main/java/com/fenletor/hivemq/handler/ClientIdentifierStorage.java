package com.fenletor.hivemq.handler;

import org.jboss.netty.channel.ChannelLocal;

public interface ClientIdentifierStorage {

    /**
     * Per-channel slot holding the client identifier of the CONNECT.
     */
    public static final ChannelLocal<String> clientIdentifier = new ChannelLocal<String>();
}
