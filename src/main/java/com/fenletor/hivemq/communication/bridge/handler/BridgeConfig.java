/*
 * Shares one ChannelLocal so that handlers implementing this interface can read each channel's
 * Bridge.
 */
package com.fenletor.hivemq.communication.bridge.handler;

import com.fenletor.hivemq.spi.bridge.Bridge;

import org.jboss.netty.channel.ChannelLocal;

public interface BridgeConfig {

    public static final ChannelLocal<Bridge> channelBridgeConfig = new ChannelLocal<Bridge>();
}
