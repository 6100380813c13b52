package com.fenletor.hivemq.handler;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelLocal;

public interface BridgeStorage {

    /**
     * Per-channel flag telling whether the client connected as a bridge. Reads FALSE until it is set,
     * because callers unbox it.
     */
    public static final ChannelLocal<Boolean> isBridge = new ChannelLocal<Boolean>() {
        @Override
        protected Boolean initialValue(final Channel channel) {
            return Boolean.FALSE;
        }
    };
}
